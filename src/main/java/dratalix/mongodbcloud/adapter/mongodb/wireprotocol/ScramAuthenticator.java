package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import dratalix.mongodbutil.HexUtil;

/**
 * The client side of one SCRAM-SHA-1 conversation (RFC 5802) with MongoDB's rules: the password
 * hashed into the salted password is md5hex(user + ":mongo:" + password), the user name escapes
 * ',' as "=2C" and '=' as "=3D", and the GS2 header is "n,," (no channel binding, no authzid).
 * The messages are built and checked in order: client-first, server-first, client-final,
 * server-final. A step that fails returns null or a negative value and leaves its reason in
 * getErrorMessage.
 */
public class ScramAuthenticator
{
    static String revision = "$Revision: #1 $";

    private static final String GS2_HEADER = "n,,";

    private static final String HMAC_NAME = "HmacSHA1";

    /**
     * Random bytes in the client nonce; base64 makes 24 printable characters of them, the length
     * of the client nonce in the RFC 5802 and MongoDB SCRAM-SHA-1 examples.
     */
    private static final int NONCE_BYTES = 18;

    private final String user;

    private final String password;

    private final SecureRandom random;

    private String clientNonce;

    private String clientFirstBare;

    private String serverFirst;

    private String nonce;

    private byte[] salt;

    private int iterations;

    private byte[] saltedPassword;

    private String authMessage;

    private boolean authenticated;

    private String errorMessage;

    public ScramAuthenticator(String user, String password, SecureRandom random)
    {
        this.user = user;
        this.password = password;
        this.random = random;
    }

    /**
     * Returns "n,,n=user,r=clientNonce" in UTF-8, or null when there is no user name.
     */
    public byte[] buildClientFirstMessage()
    {
        if (null == user || 0 == user.length())
        {
            errorMessage = "no user name given for SCRAM-SHA-1 authentication.";
            return null;
        }
        byte[] bytes = new byte[NONCE_BYTES];
        random.nextBytes(bytes);
        // 18 bytes are a multiple of 3, so base64 gives exactly 24 characters with no '=' padding.
        clientNonce = Base64.getEncoder().encodeToString(bytes);
        // The bare part, without the GS2 header, is what later goes into AuthMessage.
        clientFirstBare = "n=" + escapeName(user) + ",r=" + clientNonce;
        return (GS2_HEADER + clientFirstBare).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads "r=nonce,s=salt,i=iterations" and returns the iteration count, or -1 when the message
     * is missing, malformed, asks for a mandatory extension, or its nonce does not start with the
     * client nonce.
     */
    public int parseServerFirstMessage(String message)
    {
        if (null == message)
        {
            errorMessage = "no SCRAM server-first message received.";
            return -1;
        }
        String r = null;
        String s = null;
        String i = null;
        for (String attribute : message.split(","))
        {
            // Every attribute must be a single letter followed by '='.
            if (attribute.length() < 2 || '=' != attribute.charAt(1))
            {
                errorMessage = "invalid SCRAM server-first message: " + message;
                return -1;
            }
            // Only ',' separates attributes, so '=' padding inside the salt's base64 is kept.
            String value = attribute.substring(2);
            switch (attribute.charAt(0))
            {
            // RFC 5802 requires the client to fail on the mandatory-extension attribute 'm'.
            case 'm':
                errorMessage = "unsupported SCRAM extension in server-first message.";
                return -1;
            case 'r':
                r = value;
                break;
            case 's':
                s = value;
                break;
            case 'i':
                i = value;
                break;
            // Unknown attributes are ignored, as RFC 5802 allows.
            default:
                break;
            }
        }
        if (null == r || null == s || null == i)
        {
            errorMessage = "invalid SCRAM server-first message: " + message;
            return -1;
        }
        // The server nonce must start with the client nonce and add at least one character.
        if (!r.startsWith(clientNonce) || r.length() == clientNonce.length())
        {
            errorMessage = "the server nonce does not extend the client nonce.";
            return -1;
        }
        // NumberFormatException is an IllegalArgumentException, so a bad count and bad base64 both
        // land in the catch.
        try
        {
            salt = Base64.getDecoder().decode(s);
            iterations = Integer.parseInt(i);
        }
        catch (IllegalArgumentException ex)
        {
            errorMessage = "invalid SCRAM server-first message: " + message;
            return -1;
        }
        if (iterations < 1)
        {
            errorMessage = "invalid SCRAM iteration count: " + i;
            return -1;
        }
        // nonce and serverFirst are set only after every check has passed.
        nonce = r;
        serverFirst = message;
        return iterations;
    }

    /**
     * Returns "c=biws,r=nonce,p=proof" in UTF-8 with ClientProof = ClientKey XOR
     * HMAC(StoredKey, AuthMessage), or null when the digests are not available.
     */
    public byte[] buildClientFinalMessage()
    {
        // base64 of "n,," is "biws", which carries no channel binding data.
        String withoutProof = "c="
                + Base64.getEncoder().encodeToString(GS2_HEADER.getBytes(StandardCharsets.UTF_8))
                + ",r=" + nonce;
        // The server builds the same string from the same three messages; any byte that differs
        // makes the proof fail. parseServerFirstMessage must have succeeded before this call.
        authMessage = clientFirstBare + "," + serverFirst + "," + withoutProof;
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // MongoDB's password digest: MD5 of user ":mongo:" password, as lowercase hex text, is
            // what goes into Hi.
            byte[] hash = md5.digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8));
            String hashedPassword = HexUtil.toHexString(hash, hash.length).toLowerCase();
            saltedPassword = hi(hashedPassword.getBytes(StandardCharsets.UTF_8), salt, iterations);
            byte[] clientKey = hmac(saltedPassword, "Client Key".getBytes(StandardCharsets.UTF_8));
            // StoredKey = SHA-1(ClientKey). Both keys are 20 bytes, so the XOR below covers every
            // byte.
            byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(clientKey);
            byte[] clientSignature = hmac(storedKey, authMessage.getBytes(StandardCharsets.UTF_8));
            byte[] proof = new byte[clientKey.length];
            for (int k = 0; k < proof.length; k++)
            {
                proof[k] = (byte) (clientKey[k] ^ clientSignature[k]);
            }
            return (withoutProof + ",p=" + Base64.getEncoder().encodeToString(proof))
                    .getBytes(StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException ex)
        {
            errorMessage = "cannot compute the SCRAM-SHA-1 proof: " + ex.getMessage();
            return null;
        }
    }

    /**
     * Checks "v=signature" against HMAC(HMAC(SaltedPassword, "Server Key"), AuthMessage); returns
     * 0 when it matches, -1 on an "e=" error, a missing or a wrong signature.
     */
    public int verifyServerFinal(String message)
    {
        if (null == message)
        {
            errorMessage = "no SCRAM server-final message received.";
            return -1;
        }
        // "e=" is the server's error form of server-final, which carries no signature.
        if (message.startsWith("e="))
        {
            errorMessage = "the server reported: " + message.substring(2);
            return -1;
        }
        String v = null;
        for (String attribute : message.split(","))
        {
            if (attribute.startsWith("v="))
            {
                v = attribute.substring(2);
            }
        }
        if (null == v)
        {
            errorMessage = "invalid SCRAM server-final message: " + message;
            return -1;
        }
        try
        {
            byte[] serverKey = hmac(saltedPassword, "Server Key".getBytes(StandardCharsets.UTF_8));
            byte[] expected = hmac(serverKey, authMessage.getBytes(StandardCharsets.UTF_8));
            // MessageDigest.isEqual compares in time that does not depend on where the bytes
            // differ.
            if (!MessageDigest.isEqual(expected, Base64.getDecoder().decode(v)))
            {
                errorMessage = "the server signature is not valid.";
                return -1;
            }
        }
        catch (GeneralSecurityException | IllegalArgumentException ex)
        {
            errorMessage = "cannot verify the server signature: " + ex.getMessage();
            return -1;
        }
        // Set only after the server signature matched.
        authenticated = true;
        return 0;
    }

    public boolean isAuthenticated()
    {
        return authenticated;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * The saslname form of a user name: '=' becomes "=3D" and ',' becomes "=2C".
     */
    static String escapeName(String name)
    {
        // '=' is replaced first; otherwise the '=' in "=2C" made from ',' would be escaped again
        // into "=3D2C".
        return name.replace("=", "=3D").replace(",", "=2C");
    }

    /**
     * Hi(str, salt, i) of RFC 5802, which is PBKDF2 with HMAC-SHA-1 and one output block.
     */
    static byte[] hi(byte[] str, byte[] salt, int iterations) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance(HMAC_NAME);
        // One Mac serves all rounds; doFinal resets it and keeps the key.
        mac.init(new SecretKeySpec(str, HMAC_NAME));
        mac.update(salt);
        // U1 = HMAC(str, salt || INT(1)), where INT(1) is block number 1 as a big-endian int32.
        byte[] u = mac.doFinal(new byte[] { 0, 0, 0, 1 });
        byte[] result = u.clone();
        // Each round computes Ui = HMAC(str, Ui-1) and XORs it into the result; with 1 iteration
        // the result is U1 alone.
        for (int n = 1; n < iterations; n++)
        {
            u = mac.doFinal(u);
            for (int k = 0; k < result.length; k++)
            {
                result[k] ^= u[k];
            }
        }
        return result;
    }

    static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance(HMAC_NAME);
        mac.init(new SecretKeySpec(key, HMAC_NAME));
        return mac.doFinal(data);
    }
}
