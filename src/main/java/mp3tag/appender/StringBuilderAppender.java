/*
 * A log4j appender that appends every formatted event to one static buffer shared by all
 * instances, adding the stack trace when a throwable is attached and setting a static error flag.
 * Later, sendErrorReportToServer posts the whole buffer as JSON, but only when the flag is set,
 * the user is not a developer and the sendErrorData property is true. Nothing here clears the
 * buffer or the flag.
 */
package mp3tag.appender;

import java.io.PrintWriter;
import java.io.StringWriter;

import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.user.UserController;
import mp3tag.user.UserData;

import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.json.JSONObject;

public class StringBuilderAppender extends WriterAppender {
	private static final String MP3_TAGS_FOR_TRACKS_ERROR_HANDLER_URL = "https://errors.example/mp3tagsfortracks/api/v1/error";
	/**
	 * Once an event carrying a throwable has been appended, this stays true.
	 */
	private static boolean hasError = false;
	private static final StringBuilder stringBuilder = new StringBuilder();

	private static void sendErrorStringToServer() throws Exception {
		JSONObject params = new JSONObject();
		params.put("error_text", stringBuilder.toString());
		params.put("version", "3.2.0");
		// When no user data is present, the id of UserData.EmptyUser() is sent instead.
		params.put("user_id", UserController.getInstance().getUserData().orElse(UserData.EmptyUser()).getId());
		PostHandler postHandler = new PostHandler(MP3_TAGS_FOR_TRACKS_ERROR_HANDLER_URL);
		postHandler.sendJSONPost(params);
	}

	@Override
	public void append(LoggingEvent loggingEvent) {
		// This relies on the layout inherited from WriterAppender having been configured.
		String message = layout.format(loggingEvent);
		// Get the string representation of the exception
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		if (loggingEvent.getThrowableInformation() != null) {
			// The stack trace is printed into the StringWriter, so it can be appended to the
			// buffer as text.
			loggingEvent.getThrowableInformation().getThrowable().printStackTrace(pw);
		}
		stringBuilder.append(message);
		// hasError flag is only set when a throwable is attached to the event
		if (loggingEvent.getThrowableInformation() != null) {
			stringBuilder.append(sw.toString());
			hasError = true;
		}
	}

	public static void sendErrorReportToServer() throws Exception {
		// The property is read with parseBoolean, so a missing value or anything other than "true"
		// (ignoring case) turns sending off.
		if (hasError && !PropertyFileHandler.getInstance().isDeveloper() && Boolean.parseBoolean(PropertyFileHandler.getInstance().getProperty("sendErrorData"))) {
			sendErrorStringToServer();
		}
	}

}
