/*
 * Collects a message of bracketed fields in one reusable StringBuilder and passes it, with a
 * caller message, to LogUtil at a chosen level through the wrapped Logger. Callers reset the
 * buffer with clear, setText or appendResult, chain appendField, openGroup and closeGroup to add
 * content, then call a log method. The level checks let callers skip building text for a level the
 * logger would drop. The buffer is unsynchronized shared state, so one builder serves one sequence
 * of calls at a time.
 */
package dratalix.jdbc.broker.utilities;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.mongodbutil.LogUtil;

/**
  LogMessageBuilder is a utility class for building
  structured multi-field log messages.
  */
public class LogMessageBuilder
{
  /**
   * Starts with room for 256 characters and grows as needed; setLength(0) empties it without
   * giving back that capacity.
   */
  private StringBuilder buffer;
  public final Logger	logger;
  
  public LogMessageBuilder(Logger logger)
  {
    this.buffer  = new StringBuilder(256);
	this.logger = logger;
  }
  
  public LogMessageBuilder clear()
  {
    buffer.setLength(0);
    return this;
  }
  
  public LogMessageBuilder setText(String text)
  {
    buffer.setLength(0);
    buffer.append(text);
    return this;
  }

  /**
    Reset the buffer and append result fields (success and time elapsed)
    */
  public LogMessageBuilder appendResult(boolean success, long start)
  {
    buffer.setLength(0);
    // Uses wall-clock milliseconds: with start 1000 and a current time of 1250, the buffer becomes
    // [success=true][ms=250].
    long elapsed = System.currentTimeMillis() - start;
    appendField("success", success);
    appendField("ms",elapsed);
    return this;
  }
  
  /**
   * Writes [name=value] with no escaping; StringBuilder writes a null value as the text null.
   */
  public LogMessageBuilder appendField(String name, String value)
  {
    buffer.append("[");
    buffer.append(name);
    buffer.append("=");
    buffer.append(value);
    buffer.append("]");    
    return this;
  }

  public LogMessageBuilder appendField(String name, int value)
  {
    buffer.append("[");
    buffer.append(name);
    buffer.append("=");
    buffer.append(value);
    buffer.append("]");    
    return this;
  }
  
  public LogMessageBuilder appendField(String name, long value)
  {
    buffer.append("[");
    buffer.append(name);
    buffer.append("=");
    buffer.append(value);
    buffer.append("]");    
    return this;
  }

  public LogMessageBuilder appendField(String name, boolean value)
  {
    buffer.append("[");
    buffer.append(name);
    buffer.append("=");
    buffer.append(value);
    buffer.append("]");    
    return this;
  }
  
  /**
   * Joins elements with commas: {"a","b"} under the name cols gives [cols=a,b], an empty array
   * gives [cols=], and a null array gives [cols=null].
   */
  public LogMessageBuilder appendField(String name, String[] value)
  {
    buffer.append("[");
    buffer.append(name);
    buffer.append("=");
	if (value == null)
	{
	  buffer.append("null");
	}
	else
	{
      for (int i=0;i < value.length;i++)
		{
		  if (i != 0)
			{
			  buffer.append(",");
			}
		  buffer.append(value[i]);
		}
	}
    buffer.append("]");
    return this;
  }

  public LogMessageBuilder appendField(String name, List<String> values)
  {
    buffer.append("[");
    buffer.append(name);
    buffer.append("=");
	if (values == null)
	{
	  buffer.append("null");
	}
	else
	{
      for (int i=0;i < values.size();i++)
		{
		  if (i != 0)
			{
			  buffer.append(",");
			}
		  buffer.append(values.get(i));
		}
	}
    buffer.append("]");
    return this;
  }
  
  /**
   * Nothing tracks open groups, so the caller must match every openGroup with a closeGroup:
   * openGroup("conn"), appendField("id", 3), closeGroup() gives conn{[id=3]}.
   */
  public LogMessageBuilder openGroup(String name)
  {
    buffer.append(name);
    buffer.append("{");
    return this;
  }
  
  public LogMessageBuilder closeGroup()
  {
    buffer.append("}");
    return this;
  }
  
  public LogMessageBuilder append(String s)
  {
    buffer.append(s);
    return this;
  }
  
  @Override
  public String toString()
  {
    return buffer.toString();
  }
  
  /**
   * Asks the wrapped logger each time, so the answer follows its current effective level.
   */
  public boolean isLoggable(Level l)
  {
	return logger.isLoggable(l);  
  }
  public boolean isSevere()
  {
	return logger.isLoggable(Level.SEVERE);  
  }

  public boolean isWarning()
  {
	return logger.isLoggable(Level.WARNING);  
  }
  
  public boolean isInfo()
  {
	return logger.isLoggable(Level.INFO);  
  }
  
  public boolean isConfig()
  {
	return logger.isLoggable(Level.CONFIG);  
  }

  public boolean isFine()
  {
	return logger.isLoggable(Level.FINE);  
  }
  
  public boolean isFiner()
  {
	return logger.isLoggable(Level.FINER);  
  }

  public boolean isFinest()
  {
	return logger.isLoggable(Level.FINEST);  
  }

  public void log(Level l, String message)
  {
    // Appends the newline to the shared buffer itself, so it stays there: logging twice without a
    // reset leaves two trailing newlines.
    buffer.append('\n');
	LogUtil.log(l, logger, message, buffer.toString());
	}

  public void log(Level l, String message, Throwable t)
  {
	// Unlike the two-argument form, adds no newline and leaves the buffer as it was.
	LogUtil.log(l, logger, message, buffer.toString(), t);
	}

  public void logConfig(String message)
  {
	log(Level.CONFIG, message);
	}

  public void logConfig(Throwable t, String message)
  {
	log(Level.CONFIG, message, t);
	}

  public void logFine(String message)
  {
	log(Level.FINE, message);
	}

  public void logFine(Throwable t, String message)
  {
	log(Level.FINE, message, t);
	}

  public void logFiner(String message)
  {
	log(Level.FINER, message);
	}

  public void logFiner(Throwable t, String message)
  {
	log(Level.FINER, message, t);
	}

  public void logFinest(String message)
  {
	log(Level.FINEST, message);
	}

  public void logFinest(Throwable t, String message)
  {
	log(Level.FINEST, message, t);
	}
  
  public static String formatTime(long millis)
    {
	Date		date = new Date(millis);
	// Formats millis, counted from the epoch, with a medium date style and a long time style in
	// the default locale and time zone.
	return(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG).format(date));
	}
}
