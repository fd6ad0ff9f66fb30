package dratalix.mongodbcloud.sql.lib;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds one log record from a text and name=value fields, then writes it through its logger
 * with the source method named. Writing empties the record, so the recorder can build the next
 * one.
 *
 * A plain flush writes at FINER, the level isEnabled and isLoggable test; flushWarn and putError
 * write at WARNING.
 */
public class LogRecorder {

   static String revision = "$Revision: #1 $";

   public final Logger logger;
   private final StringBuilder record = new StringBuilder();

   public LogRecorder(Logger logger) {
      this.logger = logger;
   }

   public boolean isEnabled() {
      // Callers test this before building a record, to skip the work when FINER is off.
      return logger.isLoggable(Level.FINER);
   }

   public boolean isLoggable() {
      return isEnabled();
   }

   /**
    * Starts a record of an operation begun at startTime (milliseconds), with its outcome and the
    * time it took.
    */
   public void begin(boolean succeeded, long startTime) {
      reset();
      // Started at 1000 and ended at 1012, the record reads "succeeded elapsedMs=12".
      put(succeeded ? "succeeded" : "failed").put("elapsedMs", System.currentTimeMillis() - startTime);
   }

   public void setMessage(String message) {
      put("message", message);
   }

   /**
    * Appends text to the record.
    */
   public LogRecorder put(String text) {
      // A space goes only between items, so a record never starts with one.
      if (record.length() > 0) {
         record.append(' ');
      }
      record.append(text);
      return this;
   }

   /**
    * Appends the field name=value to the record.
    */
   public LogRecorder put(String name, Object value) {
      // A null value gives "name=null".
      return put(name + "=" + value);
   }

   public LogRecorder append(String text) {
      return put(text);
   }

   public LogRecorder log(String text) {
      return put(text);
   }

   public LogRecorder add(String name, Object value) {
      return put(name, value);
   }

   public LogRecorder field(String name, Object value) {
      return put(name, value);
   }

   public void reset() {
      record.setLength(0);
   }

   /**
    * Writes the record at level, as logged by sourceMethod, and empties it.
    */
   public void log(Level level, String sourceMethod) {
      // The logger's name stands as the source class.
      logger.logp(level, logger.getName(), sourceMethod, record.toString());
      // Emptied even when the logger drops the record at this level, so the next record starts
      // clean.
      reset();
   }

   public void flush(String sourceMethod) {
      log(Level.FINER, sourceMethod);
   }

   public void flushAt(String sourceMethod) {
      flush(sourceMethod);
   }

   public void flushWarn(String sourceMethod) {
      log(Level.WARNING, sourceMethod);
   }

   /**
    * Writes the record at WARNING with the error attached, and empties it.
    */
   public void putError(Exception error, String sourceMethod) {
      // The error is attached as the thrown value, not added to the text.
      logger.logp(Level.WARNING, logger.getName(), sourceMethod, record.toString(), error);
      // Emptied whether or not WARNING is loggable.
      reset();
   }

   @Override
   public String toString() {
      return record.toString();
   }
}
