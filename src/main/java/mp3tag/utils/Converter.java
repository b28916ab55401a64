/*
 * Converts between an ID3 tag and a filename in both directions. id3WrapperToFilenameConverter
 * renders a Velocity template in which each tag value is exposed under a short variable name.
 * filenameToID3WrapperConverter matches a filename against a format made of $variables and returns
 * the bean property paths paired with the text each variable captured. Both methods are driven by
 * the same two maps: the key is the template variable and the value is the bean property. Entries
 * in the second map live on the nested ID3v2 tag rather than on the wrapper.
 */
package mp3tag.utils;

import com.mpatric.mp3agic.ID3Wrapper;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.tools.generic.MathTool;
import org.apache.velocity.tools.generic.NumberTool;

public class Converter {

    public static final String ID3V2_TAG_PREFIX = "id3v2Tag.";
    /**
     * Keys are the template variable names and values are the getter properties of the wrapper.
     * Both "title" and "song" map to title, so a format that uses both sets the same key and the
     * later group wins.
     */
    public static final Map<String, String> velocityParameter = Map.ofEntries(
            Map.entry("artist", "artist"),
            Map.entry("title", "title"), Map.entry("song", "title"),
            Map.entry("album", "album"),
            Map.entry("tracknr", "track"),
            Map.entry("year", "year"),
            Map.entry("genre", "genreDescription"),
            Map.entry("albumArtist", "albumArtist"),
            Map.entry("comment", "comment"),
            Map.entry("composer", "composer"),
            Map.entry("copyright", "copyright"),
            Map.entry("url", "url")
    );

    /**
     * These properties are read from and written to the wrapper's nested ID3v2 tag, which is why
     * filename parsing can prefix them with ID3V2_TAG_PREFIX.
     */
    public static final Map<String, String> velocityParameterID3V2 = Map.ofEntries(
            Map.entry("discnr", "partOfSet"),
            Map.entry("publisher", "publisher"),
            Map.entry("originalArtist", "originalArtist"),
            Map.entry("artistUrl", "artistUrl"),
            Map.entry("commercialUrl", "commercialUrl"),
            Map.entry("copyrightUrl", "copyrightUrl"),
            Map.entry("audiofileUrl", "audiofileUrl"),
            Map.entry("encoder", "encoder"),
            Map.entry("wmpRating", "wmpRating"),
            Map.entry("itunesComment", "itunesComment")
    );

    private static final Logger logger = Logger.getLogger(Converter.class);

    public static String id3WrapperToFilenameConverter(ID3Wrapper id3Wrapper, String saveFormat) {
        logger.info("Convert ID3Wrapper to filename " + saveFormat);
        try {
            // Init runs on every call; if it fails, the result is an empty filename.
            Velocity.init();
        } catch (Exception e) {
            logger.error("Error in init velocity", e);
            return "";
        }

        VelocityContext context = new VelocityContext();
        velocityParameter.forEach((key, value) -> {
            try {
                // A missing getter is logged and that variable is left out of the context, while
                // the other variables are still filled.
                context.put(key, PropertyUtils.getProperty(id3Wrapper, value));
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e1) {
                logger.error("Cannot get getter for attribute " + value, e1);
            }
        });
        // These objects let templates format numbers, do arithmetic and call string helpers as
        // $number, $math and $string.
        context.put("number", new NumberTool());
        context.put("math", new MathTool());
        context.put("string", new StringUtils());

        // These values are read from the nested ID3v2 tag rather than the wrapper itself; a file
        // without one (its tags deleted) has none of them.
        if (id3Wrapper.getId3v2Tag() != null) {
            velocityParameterID3V2.forEach((key, value) -> {
                try {
                    context.put(key, PropertyUtils.getProperty(id3Wrapper.getId3v2Tag(), value));
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e1) {
                    logger.error("Cannot get getter for attribute " + value, e1);
                }
            });
        }

        if (id3Wrapper.getTrack() != null) {
            NumberTool number = new NumberTool();
            // Pads the track with the "00" pattern, so track "7" becomes "07" while "12" stays
            // "12".
            context.put("tracknr0", number.format("00", id3Wrapper.getTrack()));
        }

        StringWriter writer = new StringWriter();
        try {
            // An I/O error is logged and whatever was written so far is returned; a template that
            // does not parse throws to the caller, which reports the failed save.
            Velocity.evaluate(context, writer, "TemplateName", saveFormat);
        } catch (IOException e) {
            logger.error("Error in convert save format to filename", e);
        }

        return writer.toString();
    }

    public static Map<String, String> filenameToID3WrapperConverter(String filename, String convertFormat,
                                                                    boolean getSimpleName) {
        Map<String, String> values = new HashMap<>();
        logger.info("Convert filename " + filename + " with format " + convertFormat + " to Map");
        // The format describes the name without its ending, as the save format does.
        filename = filename.replaceFirst("(?i)\\.mp3$", "");
        // Replace every $variable with a lazy capture group; the text between them is matched as
        // it is
        String pattern = Arrays.stream(convertFormat.split("\\B\\$\\w+", -1)).map(Pattern::quote).collect(Collectors.joining("(.*?)"));

        // For the format "$artist - $title", the split with limit -1 yields "", " - " and "", and
        // the pattern becomes the quoted pieces joined by (.*?). "Queen - Bohemian" then gives
        // group 1 "Queen" and group 2 "Bohemian". Because of \B, a $ right after a word character,
        // as in "a$title", is not taken as a variable.
        Matcher matcher = Pattern.compile(pattern).matcher(filename);
        // Matching the format against its own pattern recovers each placeholder text ("$artist",
        // "$title") in the same group order as the filename groups.
        Matcher matcher2 = Pattern.compile(pattern).matcher(convertFormat);
        // If the filename does not fit the format, the method returns an empty map.
        if (matcher.matches() && matcher2.matches()) {
            for (int i = 1; i <= matcher2.groupCount(); i++) {
                String getterName = matcher2.group(i).replaceFirst("\\$", "");
                if (velocityParameter.containsKey(getterName)) {
                    // Names found in neither map are ignored, so an unknown $variable only serves
                    // as a separator.
                    values.put(velocityParameter.get(getterName), matcher.group(i));
                }
                if (velocityParameterID3V2.containsKey(getterName)) {
                    // With getSimpleName false, "$publisher" yields the key "id3v2Tag.publisher",
                    // which setNestedProperty resolves through the nested tag. With true, it
                    // yields just "publisher".
                    values.put((getSimpleName ? "" : ID3V2_TAG_PREFIX) + velocityParameterID3V2.get(getterName), matcher.group(i));
                }
            }
        }
        return values;
    }


}
