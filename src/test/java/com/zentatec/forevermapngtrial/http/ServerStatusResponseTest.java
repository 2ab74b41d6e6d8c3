/*
 * Feeds a login answer whose status object holds a nested array to LoginJsonParsingData and checks
 * that the parser reads the status code and then the user id and session id that follow the
 * status.
 */
package com.zentatec.forevermapngtrial.http;

import static org.junit.Assert.assertEquals;

import com.zentatec.forevermapngtrial.util.jsonparsing.LoginJsonParsingData;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ServerStatusResponseTest {

    @Test
    public void theStatusEnvelopeIsReadWholeAndTheAnswerGoesOn() throws IOException {
        // The "extra" array inside status must be skipped whole, or the fields after the status
        // would be missed.
        String answer = "{\"status\":{\"apiCode\":600,\"apiMessage\":\"OK\",\"extra\":[1,2]},"
                + "\"userAccount\":{\"id\":42},\"sessionid\":\"abc\"}";
        LoginJsonParsingData parser = new LoginJsonParsingData();
        parser.parseJsonData(new ByteArrayInputStream(answer.getBytes("UTF-8")));

        assertEquals(ServerStatusResponse.SERVER_RESPONSE_OK, parser.getStatusResponse().getApiCode());
        assertEquals(42, LoginJsonParsingData.user_id);
        assertEquals("abc", parser.getSessionId());
    }
}
