/*
 * Copies an mp3gain executable bundled on the classpath to a temporary file, runs it on a single
 * audio file with a gain offset derived from the requested volume, and then deletes the temporary
 * copy. The process gets ten seconds to finish before it is destroyed, and both outcomes are
 * logged.
 */
package mp3tag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class Mp3GainVolume {

    private final Logger logger = Logger.getLogger(Mp3GainVolume.class);

    public void analyze(String path, int volume) throws IOException, InterruptedException {
        File exeTempFile = File.createTempFile("mp3gain", ".exe");
        try (InputStream src = getClass().getClassLoader().getResource("mp3gain/mp3gain.exe").openStream();
             FileOutputStream out = new FileOutputStream(exeTempFile)) {
            // The copy uses a 32 KiB buffer and stops as soon as read returns no more bytes.
            byte[] temp = new byte[1 << 15];
            int rc;
            while ((rc = src.read(temp)) > 0) {
                out.write(temp, 0, rc);
            }
        }
        // The offset is measured from 89, so a volume of 92 passes "3" after -d and a volume of 85
        // passes "-4".
        int volumeDifference = volume - 89;
        File filePath = new File(path);
        Vector<String> cmdvector = new Vector<>();
        cmdvector.add(exeTempFile.getAbsolutePath());
        cmdvector.add("-r");
        cmdvector.add("-c");
        cmdvector.add("-d");
        cmdvector.add("" + volumeDifference);
        cmdvector.add("-p");
        cmdvector.add("-q");
        cmdvector.add(filePath.getAbsolutePath());
        String[] cmdarray = new String[cmdvector.size()];
        cmdvector.toArray(cmdarray);
        ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);
        Process mp3gainproc = processBuilder.start();
        // Only the time limit decides which message is logged; the process is destroyed only when
        // it is still running after ten seconds.
        if (!mp3gainproc.waitFor(10, TimeUnit.SECONDS)) {
            mp3gainproc.destroy();
            logger.warn("Cannot not set volume for " + filePath.getAbsolutePath() + " - Kill the process");
        }
        else {
            logger.info("Successful volume adjusted by " + volume + "db with " + exeTempFile.toString());
        }
        // If the file cannot be deleted right away, deletion is deferred until the JVM exits.
        if (!exeTempFile.delete()) {
            exeTempFile.deleteOnExit();
        }
    }
}
