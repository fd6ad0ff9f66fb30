/*
 * Round-trips a 200,000-byte file through FileArchiver in each of its three modes over the local
 * file sink. It checks that compressed output is smaller than the input and restores byte for
 * byte, that the three-argument compress produces DEFLATE output, and that a compress call that
 * throws leaves no output file.
 */
package dratalix.mongodbcloud.sql.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileArchiverTest {

   @TempDir
   Path dir;

   @Test
   void compressesAndRestoresThroughTheLocalFiles() throws IOException {
      byte[] data = new byte[200000];
      new Random(7).nextBytes(data);
      // Setting every third byte to 'a' gives the random data some redundancy, so DEFLATE and GZIP
      // output can come out smaller than the input.
      for (int i = 0; i < data.length; i += 3) {
         data[i] = 'a';
      }
      String source = dir.resolve("db.script").toString();
      Files.write(Path.of(source), data);
      FileAccess files = FileSink.getInstance();

      for (int mode : new int[] {FileArchiver.NONE, FileArchiver.DEFLATE, FileArchiver.GZIP}) {
         String packed = source + ".packed" + mode;
         String restored = source + ".restored" + mode;
         FileArchiver.compress(source, packed, files, mode);
         // Only the compressing modes are held to a smaller size; NONE only has to restore the
         // bytes.
         if (mode != FileArchiver.NONE) {
            assertTrue(Files.size(Path.of(packed)) < data.length, "mode " + mode);
         }
         FileArchiver.decompress(packed, restored, files, mode);
         assertArrayEquals(data, Files.readAllBytes(Path.of(restored)), "mode " + mode);
      }
      // the three-argument form compresses with DEFLATE
      FileArchiver.compress(source, source + ".zip", files);
      FileArchiver.decompress(source + ".zip", source + ".unzipped", files, FileArchiver.DEFLATE);
      assertArrayEquals(data, Files.readAllBytes(Path.of(source + ".unzipped")));
   }

   @Test
   void failedCompressLeavesNoOutput() throws IOException {
      String source = dir.resolve("db.script").toString();
      Files.write(Path.of(source), new byte[] {1, 2, 3});
      String packed = source + ".packed";

      assertThrows(IOException.class, () -> FileArchiver.compress(source, packed, FileSink.getInstance(), 9));
      // After the call throws, the target path must not exist, so a rejected mode leaves no
      // partial file.
      assertFalse(Files.exists(Path.of(packed)));
   }
}
