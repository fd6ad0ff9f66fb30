/*
 * Checks how ErrorFactory builds driver exceptions: messages filled from arguments or a detail
 * string, error codes stored negated, SQL states chosen by code, the cause kept, and isTrue
 * throwing an engine exception when its condition is false.
 */
package dratalix.mongodbcloud.sql.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import dratalix.mongodbcloud.sql.DriverException;
import dratalix.mongodbcloud.sql.EngineException;

class ErrorFactoryTest {

    @Test
    void messagesTakeTheirArgumentsOrTheDetailAndTheNegatedCode() {
        DriverException e = ErrorFactory.errorWithArgs(9530, new Object[] { "T", "R", "O" });
        // The arguments come in as T, R, O, but the message places R before T, so the template
        // decides where each argument appears.
        assertEquals("Relationship R of T: object O not found", e.getMessage());
        assertEquals(-9530, e.getErrorCode());

        IOException io = new IOException("disk");
        DriverException w = ErrorFactory.wrap(io, 467, "a.config");
        // The wrapped message takes the detail string, not the cause's own message "disk".
        assertEquals("Input/output error: a.config", w.getMessage());
        assertEquals("HY000", w.getSqlState());
        assertSame(io, w.getCause());

        assertEquals("08001", new DriverException(null, ErrorFactory.getMessage(1301), 1301).getSqlState());
        assertThrows(EngineException.class, () -> ErrorFactory.isTrue(false, "check"));
    }
}
