package dorriria.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Date;

public class FileUtil {

  /** Writes the date as milliseconds, so that it reads back exactly. */
  public static void writeTimestampFile(File dir, Date timestamp) {
    try {
      Files.writeString(new File(dir, "timestamp").toPath(), timestamp.getTime() + "\n");
    } catch(IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
