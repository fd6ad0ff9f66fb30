package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import java.io.UnsupportedEncodingException;

import dratalix.mongodbcloud.adapter.ResultBatch;
import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.mongodb.MongoDbSession;
import dratalix.mongodbcloud.adapter.mongodb.MongoField;
import dratalix.mongodbcloud.adapter.mongodb.TableMeta;
import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;
import dratalix.mongodbcloud.sql.SqlException;

/**
 * Wire protocol DELETE message.
 * <p>
 * One selector document is built for each row of the batch; each call to
 * {@link #writeTo(OutputBuffer)} writes the message for the next document.
 */

public class DeleteMessage extends WireMessage
{
    // RCS revision string
    static String revision = "$Revision: #2 $";

    // Fields unique to DeleteMessage.
        
    /**
     * The only bit value accepted by {@link #setFlags(int)}.
     */
    public static final int singleRemoveFlag =  (1 << 0);

    // Bind/execute variables
    BsonDocument[] documents;               // A set of documents, one for each batch in the message batch

    // Index of the next document to be sized and written
    int documentIndex;

    /**
     * Size of the 32-bit flags word that writeTo puts after the opCode.
     */
    private static int flagsSize = 4;

    /**
     * Creates an empty DELETE message.
     */
    public DeleteMessage()
    {
        super();
        opCode = BsonType.opDelete;
    }

    /**
     * Creates a DELETE message holding one selector document per batch row.
     *
     * @param connection connection housing this message.
     * @param batch      column metadata and row values of the documents to delete.
     * @throws SqlException if populating the message fails.
     */
    public DeleteMessage( MongoDbSession connection
            , ResultBatch  batch
    )
            throws SqlException
    {
        this();
        populate( connection, batch );
    }

    /**
     * Set the command flags and perform the simple value checking.
     *
     * @param flags to be set to the <code>Message</code>.
     * @throws SqlException if flag check fails.
     */
    public void setFlags(int flags)
            throws SqlException
    {
        // Only singleRemoveFlag may be set, so 0 and 1 are accepted and 2 throws.
        if (0 == (flags & ~(singleRemoveFlag))) {
            super.flags = flags;
        } else {
            throw new SqlException(null
                    , "setFlags error: value=0x" + Integer.toHexString(flags)
                    + ", valid bit values=0x" + Integer.toHexString(singleRemoveFlag)
                    , "HY000"
                    , 0);
        }
    }

    /**
     * Main populate method, called by constructors.
     *
     * @param connection  connection creating this message.
     * @param batch comprised of column types and data to write.
     * @throws SqlException if any Java type/SQL type check fails.
     */
    private final void populate
                                                (MongoDbSession connection
                                                        ,ResultBatch  batch
                                                )

            throws SqlException
    {
        // Populate the common parts of the message

        super.collectionName = ((TableMeta)batch.table.getTable()).getQualifiedName();
        // Starting at 0 makes computeLength and writeTo walk the documents from the first row.
        documentIndex = 0;

        ColumnMeta[]    columns = batch.columns;
        int             cLength = columns.length;

        // With no rows the array is empty, and there is no document for computeLength or writeTo
        // to reach.
        documents = new BsonDocument[batch.rows.length] ;

        for (int rowNum = 0 ; rowNum < batch.rows.length; rowNum++)
        {
            documents[rowNum] = new BsonDocument() ;
            Object[] values = batch.rows[rowNum] ;

            for (int i = 0; i < cLength; i++) {
                // values[i] belongs to columns[i], so each row must have at least cLength values.
                documents[rowNum].addElement(createBsonField( connection
                        ,(MongoField)columns[i].getColumnDef()
                        ,values[i]));
            }
        }
    }

    /**
     * Compute the length and return it.
     *
     * @return integer bound to represent the length prefix to this message.
     */
    @Override
    final int computeLength()
    {
        try {
            // collectionNameBytes is set only here, so computeLength must run before writeTo for
            // each document.
            collectionNameBytes = super.collectionName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) { }

        // Header part
        super.cachedLength = flagsSize /*flags*/
                +                collectionNameBytes.length + 1 /*sizeof(cstring)*/
                +                BsonType.oneValue * 4         /*sizeof(ZERO)*/
                +                0
                ;

        // This sizes the document at documentIndex without advancing; writeTo then writes that
        // same document and advances. For collection "db.c" and an empty document, the length is 4
        // + 4 + 1 + 4 + 5 = 18.
        super.cachedLength += documents[documentIndex].getSize();

        return super.cachedLength;
    }

    /**
     * Write the <code>DeleteMessage</code> to the given stream encoder.
     *
     * @param out stream appropriately wrapped prior to streaming.
     */

    @Override
    public void writeTo( OutputBuffer out )
    {
        // Write the message header
        out.writeInt(super.opCode);
        out.writeInt(super.flags);
        out.writeBytes(collectionNameBytes, collectionNameBytes.length);
        out.writeByte((byte) 0);
        // This is the zero int32 that computeLength counts as sizeof(ZERO).
        out.writeInt(BsonType.zeroValue);

        // Each call writes one document, so calling writeTo more times than there are rows runs
        // past the array.
        documents[documentIndex++].write(out);

    }
}
