package chat.anti.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import chat.anti.AppTestBase;

public class SecretMessageTest extends AppTestBase {

    /** A secret message comes back whole with its own dialogue's key, and not with another's. */
    @Test
    public void secretMessageOpensOnlyInItsDialogue() {
        String text = "meet at 8, bring the key — ключ 🔑";
        String sent = ChatActions.encryptMessage(text, "dlgA1");
        assertTrue(sent.startsWith("[sEcr3T]"));
        assertFalse(sent.contains("meet"));
        assertEquals(text, ChatActions.decryptIfEncrypted(sent, "dlgA1"));
        assertNotEquals(text, ChatActions.decryptIfEncrypted(sent, "dlgB2"));
        assertEquals(text, ChatActions.decryptIfEncrypted(text, "dlgA1"));
    }
}
