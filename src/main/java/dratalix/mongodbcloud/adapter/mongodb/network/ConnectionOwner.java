/*
 * Gives a connection the resources its owner shares, such as options, the error factory, a logger,
 * buffer limits and reusable arrays; SocketConnection reads the options and error factory when it
 * is built.
 */
package dratalix.mongodbcloud.adapter.mongodb.network;

import java.util.logging.Logger;

import dratalix.mongodbcloud.adapter.RowCounter;
import dratalix.mongodbcloud.adapter.mongodb.ExceptionFactory;
import dratalix.mongodbcloud.adapter.mongodb.MongoDbProperties;
import dratalix.mongodbcloud.sql.lib.LogRecorder;

public interface ConnectionOwner {
	StringBuilder getStringBuilder();

	char[] getCharArray(int size);

	Logger getLogger();

	LogRecorder getSqlContext();

	int getMaxBufferSize();

	MongoDbProperties getOptions();

	RowCounter getSessionState();

	byte[] getBytes(int size);

	ExceptionFactory getErrors();
}
