/*
 * Copies a file through a FileAccess, compressing or decompressing it with no compression, raw
 * deflate or gzip, as chosen by the NONE, DEFLATE and GZIP codes. Both methods return quietly when
 * the input is missing and copy the data in 64 KiB chunks. Their finally blocks close the input,
 * flush and close the output, commit it where a committer was taken, and delete an output whose
 * copy did not complete. Every failure, including one raised during cleanup, is rethrown through
 * ArchiveErrors.wrap.
 */
package dratalix.mongodbcloud.sql.lib;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import dratalix.mongodbcloud.sql.lib.java.ArchiveErrors;

public class FileArchiver {

   /**
    * Compression codes passed as the compression argument; any other value makes both methods
    * throw a RuntimeException naming the value.
    */
   public static final int NONE = 0;
   public static final int DEFLATE = 1;
   public static final int GZIP = 2;

   private static final int BUFFER_SIZE = 65536;

   /**
    * Uses DEFLATE when no code is given.
    */
   public static void compress(String inputFile, String outputFile, FileAccess fileAccess) throws IOException {
      compress(inputFile, outputFile, fileAccess, DEFLATE);
   }

   public static void compress(String inputFile, String outputFile, FileAccess fileAccess, int compression) throws IOException {
      InputStream input = null;
      OutputStream output = null;
      FileAccess.Committer committer = null;
      DeflaterOutputStream zipOutput = null;
      boolean success = false;

      // A missing input is not an error: no output is created and nothing is thrown.
      if (!fileAccess.exists(inputFile)) {
         return;
      }

      try {
         byte[] buffer = new byte[BUFFER_SIZE];

         input = fileAccess.open(inputFile);
         output = fileAccess.create(outputFile);
         // The committer is taken for the raw stream returned by create, before any wrapping, so
         // it refers to the underlying output rather than to the buffer or compressor layered on
         // top.
         committer = fileAccess.beginWrite(output);

         switch (compression) {
            case NONE:
               output = new BufferedOutputStream(output, 16384);
               break;
            case DEFLATE:
               // The same 64 KiB array serves both as the copy buffer and, through its length, as
               // the compressor's internal buffer size.
               Deflater deflater = new Deflater(Deflater.BEST_SPEED);
               output = zipOutput = new DeflaterOutputStream(output, deflater, buffer.length);
               break;
            case GZIP:
               output = zipOutput = new GZIPOutputStream(output, buffer.length);
               break;
            default:
               // The output already exists at this point, so the finally block deletes it because
               // success is still false.
               throw new RuntimeException("FileArchiver" + compression);
         }

         int count;
         while ((count = input.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, count);
         }
         success = true;
      } catch (Throwable t) {
         throw ArchiveErrors.wrap(t);
      } finally {
         try {
            if (input != null) {
               input.close();
            }
            if (output != null) {
               output.flush();
               if (zipOutput != null) {
                  // finish pushes the remaining compressed data and the trailer down to the
                  // underlying stream, so it runs before commit and close for the committed output
                  // to hold the complete stream.
                  zipOutput.finish();
               }
               if (committer != null) {
                  committer.commit();
               }
               output.close();
            }
            // Only a run that left the copy loop normally keeps its output; any earlier exception
            // leaves success false, so the partial file is removed while the wrapped error still
            // propagates, unless cleanup throws first.
            if (!success && fileAccess.exists(outputFile)) {
               fileAccess.delete(outputFile);
            }
         } catch (Throwable t) {
            throw ArchiveErrors.wrap(t);
         }
      }
   }

   public static void decompress(String inputFile, String outputFile, FileAccess fileAccess, int compression) throws IOException {
      InputStream input = null;
      OutputStream output = null;
      FileAccess.Committer committer = null;
      boolean success = false;

      try {
         // The existence check sits inside the try here, so a failure while checking is also
         // wrapped by ArchiveErrors.
         if (!fileAccess.exists(inputFile)) {
            return;
         }
         // Any existing output is removed before reading starts, so a failed run leaves neither
         // old nor partial contents behind.
         fileAccess.delete(outputFile);
         byte[] buffer = new byte[BUFFER_SIZE];
         input = fileAccess.open(inputFile);
         switch (compression) {
            case NONE:
               break;
            case DEFLATE:
               Inflater inflater = new Inflater();
               input = new InflaterInputStream(input, inflater);
               break;
            case GZIP:
               input = new GZIPInputStream(input, buffer.length);
               break;
            default:
               // Unknown codes fail here, before create, so no output file is made for them.
               throw new RuntimeException("FileArchiver: " + compression);
         }
         output = fileAccess.create(outputFile);
         // A committer is taken only when create returned a plain FileOutputStream; for other
         // streams, such as JdbcFileAccess's blob stream, committer stays null and the commit step
         // is skipped.
         if (output instanceof FileOutputStream) {
            committer = fileAccess.beginWrite(output);
         }
         output = new BufferedOutputStream(output, 16384);

         int count;
         while ((count = input.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, count);
         }
         success = true;
      } catch (Throwable t) {
         throw ArchiveErrors.wrap(t);
      } finally {
         try {
            if (input != null) {
               input.close();
            }
            if (output != null) {
               output.flush();
               if (committer != null) {
                  committer.commit();
               }
               output.close();
            }
            if (!success && fileAccess.exists(outputFile)) {
               fileAccess.delete(outputFile);
            }
         } catch (Throwable t) {
            throw ArchiveErrors.wrap(t);
         }
      }
   }
}
