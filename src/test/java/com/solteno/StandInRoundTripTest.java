package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solteno.model.CancelOrder;
import com.solteno.model.GetAvailableTaxiNumber;
import com.solteno.requests.*;
import com.solteno.responses.*;
import com.solteno.responses.GetCanceledTargetStatusResponse.TargetCancelTypeEnum;
import com.solteno.util.AppSettings;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.dispatch.DispatchServer;
import standin.dispatch.State;

/** Each job's exchange through SendMessageTask and the dispatch-server stand-in, read as the screens read it. */
@RunWith(RobolectricTestRunner.class)
public class StandInRoundTripTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppSettings.initialize(app);
        DispatchServer.start(app);
    }

    private TaxiMessageResponse send(TaxiMessage message) {
        return new SendMessageTask(null, app).executeSynchronously(message);
    }

    static String user(String email) {
        State.addUser(email, "pw", "Ana", "Test", "+381600").verified = true;
        return email;
    }

    private AddTarget booking(String email, double lat, double lon) {
        return new AddTarget(app).setEmail(email).setPassword("pw").setAddress("Terazije 27").setLat(lat).setLon(lon)
                .setDestinationAddress("Takovska 2").setDestinationLat(44.8133).setDestinationLon(20.4702)
                .setRemark("two bags").setNumberOfPeople(2).setBookAtTime(new Date()).setImei("");
    }

    private int cancel(String email) {
        return ((CancelOrderResponse) send(new CancelOrder(app).setEmail(email).setPassword("pw").setImei(""))).getCancelOrderStatus();
    }

    @Test
    public void taxisOnTheMapShowWhichAreFree() {
        int free = ((GetAvailableTaxiNumberResponse) send(new GetAvailableTaxiNumber())).getFree();
        State.Unit unit = State.nearestFreeUnit(44.8125, 20.4612);
        String email = user("map@example.com");
        assertEquals(0, ((AddTargetResponse) send(booking(email, 44.8125, 20.4612).setUnitId(String.valueOf(unit.id)))).getTargetStatus());

        GetData map = (GetData) send(new GetData());
        int i = Arrays.asList(map.getTitle()).indexOf(String.valueOf(unit.id));
        assertEquals(State.units.size(), map.getLat().length);
        assertEquals(unit.lat, map.getLat()[i], 1e-9);
        assertEquals(State.UNIT_BUSY, map.getStatus()[i]);
        assertEquals(free - 1, ((GetAvailableTaxiNumberResponse) send(new GetAvailableTaxiNumber())).getFree());
        assertEquals(2, cancel(email));
    }

    @Test
    public void unitInfoCarriesTheMeanRatingOfItsRides() {
        State.Unit unit = State.nearestFreeUnit(44.8125, 20.4612);
        for (float rating : new float[] {4, 5}) {
            State.Order order = State.addOrder(null, "rater", unit.lat, unit.lon, "Terazije 27");
            State.assign(order, unit);
            while (order.step != State.NO_ORDER) State.step(order);
            send(new RateDriverRideCustomerAppRequest().setIdTarget(order.id).setImei("rater").setNote("ok").setRating(rating));
        }
        GetInformationAboutUnit info = (GetInformationAboutUnit) send(new GetInformationAboutUnit(String.valueOf(unit.id)));
        assertEquals(unit.code, info.getUnitCode());
        assertEquals(unit.driver, info.getDriverName());
        assertEquals(unit.plate, info.getCarPlate());
        assertEquals(4.5, info.getAverageRating(), 1e-9);
        GetDriverImageResponse image = (GetDriverImageResponse) send(new GetDriverImage().setUnitId(String.valueOf(unit.id)));
        assertEquals(info.getBase64EncodedImage(), image.getBase64Image());
    }

    @Test
    public void nearestAddressIsTheClosestNamedPoint() {
        GetNearestAddressResponseArray near = (GetNearestAddressResponseArray) send(new GetNearestAddress().setLat(44.8137).setLon(20.4612));
        assertEquals("Terazije 27", near.getStreet()[0]);
        assertTrue(near.getDistance()[0] <= near.getDistance()[1]);
        assertEquals(0, ((GetNearestAddressResponseArray) send(new GetNearestAddress().setLat(45.2671).setLon(19.8335))).getStreet().length);
    }

    @Test
    public void categoriesAndRouteForTheBookingScreen() {
        RequestCategoriesResponse categories = (RequestCategoriesResponse) send(new RequestCategories());
        assertFalse(categories.getVehicleCategories().isEmpty());
        assertFalse(categories.getDriverCategories().isEmpty());
        GetRouteBetweenPointsResponse route = (GetRouteBetweenPointsResponse) send(new GetRouteBetweenPoints()
                .setStartLat("44.8125").setStartLon("20.4612").setEndLat("44.8225").setEndLon("20.4612"));
        assertTrue(route.getPoints().size() > 2);
        assertEquals(44.8225, route.getPoints().get(route.getPoints().size() - 1).getLatitude(), 1e-9);
    }

    @Test
    public void bookingIsAddedOrRefused() {
        String email = user("book@example.com");
        AddTargetResponse added = (AddTargetResponse) send(booking(email, 44.8130, 20.4600));
        assertEquals(0, added.getTargetStatus());
        assertEquals("Terazije 27", State.order(added.getIdTarget()).address);
        assertEquals(2, ((AddTargetResponse) send(booking(email, 45.2671, 19.8335))).getTargetStatus());
        assertEquals(1, ((LoginResponse) send(booking(email, 44.8130, 20.4600).setPassword("bad"))).getLoginStatus());
        State.addUser("unverified@example.com", "pw", "Ivo", "New", "+381601");
        assertEquals(2, ((LoginResponse) send(booking("unverified@example.com", 44.8130, 20.4600))).getLoginStatus());
        AddTargetResponse anonymous = (AddTargetResponse) send(booking("", 44.8130, 20.4600).setImei("dev-9").setEnableAnonymousOrders(true));
        assertEquals(null, State.order(anonymous.getIdTarget()).user);
    }

    @Test
    public void cancelTellsWhatBecameOfTheOrder() {
        String email = user("cancel@example.com");
        assertEquals(1, cancel(email));
        int id = ((AddTargetResponse) send(booking(email, 44.8130, 20.4600))).getIdTarget();
        assertEquals(0, cancel(email));
        assertEquals(3, cancel(email));
        assertFalse(((MobileAppTargetHasNoTaxiResponse) send(new GetCanceledTargetStatus(id))).getHasNoTarget());

        id = ((AddTargetResponse) send(booking(email, 44.8130, 20.4600))).getIdTarget();
        State.step(State.order(id));
        assertEquals(2, cancel(email));
        assertEquals(TargetCancelTypeEnum.Deleted, ((GetCanceledTargetStatusResponse) send(new GetCanceledTargetStatus(id))).TargetCancelType);
    }

    @Test
    public void messagesReachTheDriverAndComeBack() {
        State.Order order = State.addOrder(null, "chat", 44.8130, 20.4600, "Terazije 27");
        SendMessageToCurrentDriver message = new SendMessageToCurrentDriver().setIdTarget(order.id).setMessage("I am at the gate");
        assertFalse(((SendMessageToDriverResponse) send(message)).Success);
        State.step(order);
        assertTrue(((SendMessageToDriverResponse) send(message)).Success);
        GetMessagesForCurrentRideResponse read = (GetMessagesForCurrentRideResponse) send(new GetMessagesForCurrentRide().setIdTarget(String.valueOf(order.id)));
        assertEquals("I am at the gate", read.MessagingList.get(0).getMessageText());
        assertEquals(3, read.MessagingList.get(0).getMessageType());
        assertEquals(2, read.MessagingList.size());
        State.cancel(order, 4);
    }

    @Test
    public void rideDetailsAfterTheRide() {
        State.Order order = State.order(((AddTargetResponse) send(booking(user("details@example.com"), 44.8130, 20.4600))).getIdTarget());
        while (order.step != State.NO_ORDER) State.step(order);
        GetTarget details = new GetTarget();
        details.IdTarget = order.id;
        send(details);
        assertEquals("Takovska 2", details.Destination);
        assertEquals(2, details.NumberOfCustomers);
        assertEquals("two bags", details.Remark);
        assertFalse(details.PickedUpAt.isEmpty());
        assertEquals(Math.round(order.fare), details.DriverFare, 1e-9);
    }

    @Test
    public void dispatcherHandlesAWaitingOrderOnce() {
        String dispatcher = user("dispatch@example.com");
        State.Order order = State.addOrder(null, "waiting", 44.8130, 20.4600, "Terazije 27");
        State.Unit unit = State.nearestFreeUnit(44.8125, 20.4612);
        HandleWaitingTarget handle = new HandleWaitingTarget().setEmail(dispatcher).setPassword("pw")
                .setIdTarget(order.id).setUnitId(String.valueOf(unit.id)).setArrivalMinutes(5).setHandled(true);
        assertTrue(((HandleWaitingTarget) send(handle)).isHandledSuccessfully());
        assertEquals(unit, order.unit);
        assertFalse(((HandleWaitingTarget) send(handle)).isHandledSuccessfully());
        State.cancel(order, 4);

        order = State.addOrder(null, "waiting", 44.8130, 20.4600, "Terazije 27");
        assertTrue(((HandleWaitingTarget) send(handle.setIdTarget(order.id).setHandled(false))).isHandledSuccessfully());
        assertTrue(((MobileAppTargetHasNoTaxiResponse) send(new GetCanceledTargetStatus(order.id))).getHasNoTarget());
    }

    @Test
    public void ekstraIdIsOnePerDeviceAndLinksTheAccount() {
        int id = ((AddAnonymousAppUserLocallyForEkstraResponse) send(new AddAnonymousAppUserLocallyForEkstra().setDeviceType("android").setImei("dev-1"))).getEkstraIdAppUser();
        assertEquals(id, ((AddAnonymousAppUserLocallyForEkstraResponse) send(new AddAnonymousAppUserLocallyForEkstra().setImei("dev-1"))).getEkstraIdAppUser());
        assertTrue(id != ((AddAnonymousAppUserLocallyForEkstraResponse) send(new AddAnonymousAppUserLocallyForEkstra().setImei("dev-2"))).getEkstraIdAppUser());
        send(new AddAppUserLocallyForEkstra().setEmail(user("ekstra@example.com")).setPassword("pw").setImei("dev-1").setEkstraIdAppUser(id));
        assertEquals(id, State.user("ekstra@example.com").ekstraId);
    }
}
