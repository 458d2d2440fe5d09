package com.solteno.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solteno.responses.GetCanceledTargetStatusResponse;
import com.solteno.responses.GetCanceledTargetStatusResponse.TargetCancelTypeEnum;
import com.solteno.responses.MobileAppTargetHasNoTaxiResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetCanceledTargetStatusTest {

    @Test
    public void theReplyPicksTheReasonTheMainScreenShows() throws Exception {
        GetCanceledTargetStatus request = new GetCanceledTargetStatus(7);
        assertEquals(7, new JSONObject(request.toJson()).getInt("idTarget"));

        Object noTaxi = request.parseResponseFromJson(new JSONObject("{\"d\":{\"HasNoTarget\":true}}"));
        assertTrue(((MobileAppTargetHasNoTaxiResponse) noTaxi).getHasNoTarget());

        Object canceled = request.parseResponseFromJson(new JSONObject("{\"d\":{\"TargetCancelType\":2}}"));
        assertEquals(TargetCancelTypeEnum.NoCustomer, ((GetCanceledTargetStatusResponse) canceled).TargetCancelType);
    }
}
