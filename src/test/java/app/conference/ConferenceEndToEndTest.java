/*
 * Drives conference rooms end to end: each test logs in fresh users, lets one make a room and
 * others join it by its id, then publishes, subscribes, unpublishes and leaves while checking the
 * callbacks each member records. Member pairs a client with a room and one dynamic proxy that
 * serves as both the room listener and every stream's listener, appending each call to a shared
 * record. await polls that record and removes the first entry with the wanted name, so each
 * callback can be consumed only once and later waits never see it again. host has to run before
 * guest, because a guest joins by the host room's id.
 */
package app.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import android.content.Context;
import android.media.AudioManager;
import android.util.Base64;

import com.milatro.MilatroClient;
import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.MilatroRoomListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.conference.webrtc.ConferenceConnection;
import app.conference.webrtc.ConnectTask;
import server.EndToEnd;
import server.Fixture;

/** The conference jobs end to end: clients logged in to the server replacement, on its TLS room link. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceEndToEndTest extends EndToEnd {
    /**
     * Gives every login a distinct name, user1, user2 and so on; it is static so names never
     * repeat across the tests of this class.
     */
    private static final AtomicInteger users = new AtomicInteger();

    /** A logged-in user's room, its listener's and its streams' callbacks as [name, arguments...]. */
    private static final class Member {
        /**
         * Callbacks are added from other threads while await iterates and removes; a copy-on-write
         * list iterates over a snapshot, so removing during the loop never throws.
         */
        final List<Object[]> heard = new CopyOnWriteArrayList<>();
        /**
         * Every listener method of either interface is recorded as [method name, first argument,
         * second argument or null]: index 1 is the room or stream, and index 2 carries the
         * MilatroError for onRoomError. The handler returns null whatever add returns, which suits
         * the void listener methods.
         */
        final Object listener = Proxy.newProxyInstance(Member.class.getClassLoader(),
                new Class<?>[]{MilatroRoomListener.class, MilatroStream.MilatroStreamListener.class},
                (proxy, method, args) -> heard.add(new Object[]{method.getName(), args[0], args.length > 1 ? args[1] : null}) ? null : null);
        final MilatroClient client;
        final MilatroRoom room;

        Member(MilatroClient client, int roomId) {
            this.client = client;
            // host passes 0 and reads the real id from the room after makeRoom, while guests pass
            // the host room's id.
            room = new MilatroRoom(client, roomId);
            // The listener is set here, before any make or join call, so onRoomConnected can't
            // fire unrecorded.
            room.setRoomListener((MilatroRoomListener) listener);
        }

        /** Waits for the first callback of that name and takes it from the record. */
        Object[] await(String name) throws InterruptedException {
            // Checks every 20 ms for at most 10 s; the sleep runs in the update clause, so the
            // first check happens at once.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                for (Object[] event : heard) {
                    // Arrays compare by identity, so remove takes exactly this entry; its true
                    // result also guarantees that no other waiter has already claimed it.
                    if (event[0].equals(name) && heard.remove(event)) {
                        return event;
                    }
                }
            }
            // The message lists the callbacks still unclaimed, which shows what arrived instead.
            throw new AssertionError("no " + name + " in " + names());
        }

        /**
         * Names are returned in arrival order; tests use this to assert that a callback never
         * came.
         */
        List<Object> names() {
            List<Object> names = new ArrayList<>();
            heard.forEach(event -> names.add(event[0]));
            return names;
        }

        MilatroStream publish() throws InterruptedException {
            MilatroStream stream = new MilatroStream(context());
            stream.setStreamListener((MilatroStream.MilatroStreamListener) listener);
            room.publish(stream);
            // Both callbacks must carry this very stream object. Because await matches by name
            // anywhere in the record, the order in which the two arrive isn't checked.
            assertSame(stream, await("onStreamMediaAvailable")[1]);
            assertSame(stream, await("onStreamPublished")[1]);
            return stream;
        }

        /** Subscribes the stream that the room announced. */
        MilatroStream subscribe() throws InterruptedException {
            // Takes the oldest unclaimed announcement; with several streams in the room this is
            // the first one announced.
            MilatroStream stream = (MilatroStream) await("onStreamAdded")[1];
            // The listener goes on before subscribe so the stream's own callbacks are recorded.
            stream.setStreamListener((MilatroStream.MilatroStreamListener) listener);
            room.subscribe(stream);
            assertSame(stream, await("onStreamSubscribed")[1]);
            assertSame(stream, await("onStreamMediaAvailable")[1]);
            return stream;
        }
    }

    private static Member login(int roomId) throws InterruptedException {
        // Fixture.login connects a new client under a fresh name; the Member wraps that client
        // with a room for roomId.
        return new Member(Fixture.login(context(), "user" + users.incrementAndGet()).client, roomId);
    }

    private static Member host() throws InterruptedException {
        Member host = login(0);
        // makeRoom asks the server for a new room; the room's id and token are set by the time
        // onRoomConnected arrives.
        host.room.makeRoom();
        assertSame(host.room, host.await("onRoomConnected")[1]);
        return host;
    }

    private static Member guest(Member host) throws InterruptedException {
        Member guest = login(host.room.getId());
        // Joins the room the host made, so the host must already be connected.
        guest.room.joinRoom();
        assertSame(guest.room, guest.await("onRoomConnected")[1]);
        return guest;
    }


    @Test
    public void makeRoomConnectsTheRoomLinkWithTheRepliedToken() throws Exception {
        Member a = host();
        assertTrue(a.room.getId() > 0);
        assertNotNull(a.room.getToken());
        // The client keeps each connected room in a map keyed by the room id.
        assertSame(a.room, a.client.getRooms().get(a.room.getId()));
        // Connecting a room also puts the client itself into conference state.
        assertTrue(a.room.isConnected() && a.client.isInConference());
    }

    @Test
    public void joinRoomAnnouncesTheStreamsAlreadyPublished() throws Exception {
        Member a = host();
        MilatroStream published = a.publish();
        // The guest joins only after the stream is published, so the announcement comes from the
        // join itself and not from a live publish.
        Member b = guest(a);
        MilatroStream added = (MilatroStream) b.await("onStreamAdded")[1];
        assertEquals(published.getId(), added.getId());
        assertEquals(a.client.getUserId(), added.getUserId());
        // The guest's copy carries the publisher's stream id and user id but is a remote,
        // non-local stream.
        assertFalse(added.isLocal());
    }

    @Test
    public void publishedStreamIsAnnouncedToTheRoom() throws Exception {
        Member a = host();
        Member b = guest(a);
        MilatroStream published = a.publish();
        // After publish the stream carries the server's id in place of the LOCAL_STREAM_ID
        // placeholder used before.
        assertFalse(published.getId().startsWith("LOCAL_STREAM_ID"));
        assertEquals(published.getId(), ((MilatroStream) b.await("onStreamAdded")[1]).getId());
        // The publisher is never told about its own stream.
        assertFalse(a.names().contains("onStreamAdded"));
    }

    @Test
    public void subscribeGivesThePublishersMedia() throws Exception {
        Member a = host();
        a.publish();
        MilatroStream stream = guest(a).subscribe();
        // The subscribed media carries exactly one audio and one video track, as published.
        assertEquals(1, stream.getMediaStream().audioTracks.size());
        assertEquals(1, stream.getMediaStream().videoTracks.size());
    }

    @Test
    public void unpublishAndUnsubscribeAreAcknowledgedAndTheOthersHearTheRemoval() throws Exception {
        Member a = host();
        MilatroStream published = a.publish();
        Member b = guest(a);
        // A second guest shows that b's unsubscribe touches only b: c stays subscribed and so
        // hears the removal when the stream is unpublished.
        Member c = guest(a);
        MilatroStream unsubscribed = b.subscribe();
        MilatroStream subscribed = c.subscribe();
        b.room.unsubscribe(unsubscribed);
        assertSame(unsubscribed, b.await("onStreamUnSubscribed")[1]);

        a.room.unpublish(published);
        assertSame(published, a.await("onStreamUnPublished")[1]);
        assertSame(subscribed, c.await("onStreamRemoved")[1]);
    }

    @Test
    public void streamControlsActOnTheMedia() throws Exception {
        Member a = host();
        MilatroStream published = a.publish();
        MilatroStream subscribed = guest(a).subscribe();

        published.mute(true);
        published.enableVideo(false);
        // The tracks are static fields of ConferenceConnection, so this reads the publisher's
        // current local tracks; they are disabled asynchronously, hence eventually.
        eventually("muted", () -> !ConferenceConnection.audioTrack.enabled() && !ConferenceConnection.videoTrack.enabled());
        boolean front = a.room.getSession().frontCamera;
        published.switchCamera();
        // switchCamera flips the session's frontCamera flag before it returns, so no wait is
        // needed.
        assertEquals(!front, a.room.getSession().frontCamera);

        subscribed.renderView(false);
        // After renderView(false) the stream's view is its remote view.
        assertSame(subscribed.getView(), subscribed.getRemoteView());
        AtomicReference<MilatroStream.MilatroStreamStats> stats = new AtomicReference<>();
        // Lets 100 ms of media flow before asking, so bytesReceived can be above zero.
        Thread.sleep(100);
        subscribed.getStats(stats::set);
        eventually("stats", () -> stats.get() != null);
        assertTrue(stats.get().bytesReceived > 0);
    }

    @Test
    public void leaveRoomIsReportedAndDisconnectRoomIsNot() throws Exception {
        Member a = host();
        a.publish();
        Member b = guest(a);
        MilatroStream subscribed = b.subscribe();

        // disconnectRoom drops the host's link. The host hears nothing, as the check further down
        // shows, but the guest is told the published stream is gone.
        a.room.disconnectRoom();
        assertSame(subscribed, b.await("onStreamRemoved")[1]);
        // Disconnecting also takes the room out of the client's map and ends the client's
        // conference state.
        assertFalse(a.client.isInConference() || a.client.getRooms().containsKey(a.room.getId()));

        b.room.leaveRoom();
        // leaveRoom, unlike disconnectRoom, is reported to the room's own listener.
        assertSame(b.room, b.await("onRoomDisconnected")[1]);
        assertFalse(b.room.isConnected() || b.client.isInConference());
        assertFalse(a.names().contains("onRoomDisconnected"));

        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        // Leaving returns the audio mode to normal, and rejoining the same room object switches it
        // back to in-communication.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        b.room.joinRoom();
        assertSame(b.room, b.await("onRoomConnected")[1]);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    }

    @Test
    public void roomErrorsReachTheListener() throws Exception {
        // The client is never connected, so makeRoom and joinRoom each report a room error with
        // code 5.
        Member offline = new Member(new MilatroClient(context()), 1);
        offline.room.makeRoom();
        offline.room.joinRoom();
        assertEquals(5, ((MilatroError) offline.await("onRoomError")[2]).getCode());
        assertEquals(5, ((MilatroError) offline.await("onRoomError")[2]).getCode());

        Member lost = login(999999);
        lost.room.joinRoom();
        // For an unknown room id the server's 404 and its message reach the listener unchanged.
        MilatroError error = (MilatroError) lost.await("onRoomError")[2];
        assertEquals(404, error.getCode());
        assertEquals("Room 999999 does not exist.", error.getMessage());

        // A room token admits one link: reconnecting the room with it is refused.
        Member a = host();
        a.room.disconnectRoom();
        // Posting a ConnectTask straight to the session's handler reconnects with the room's
        // existing token, skipping makeRoom and joinRoom; the server refuses it with 3000.
        a.room.getSession().handler.post(new ConnectTask(a.room.getSession(), a.room));
        assertEquals(3000, ((MilatroError) a.await("onRoomError")[2]).getCode());

        // A room link that can't be opened is an error, after which the room may connect again.
        Member b = host();
        b.room.disconnectRoom();
        // The await below takes the first onRoomError and expects 2000, so this call must not
        // report a room error of its own first.
        b.room.getSession().connectWithToken("not Base64!");
        int closedPort;
        // Binds a free port and closes it again, so nothing is listening there when the room dials
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The token is Base64 of a JSON object naming host and secure; NO_WRAP keeps line breaks
        // out of the encoding.
        b.room.setToken(Base64.encodeToString(("{\"host\":\"localhost:" + closedPort + "\",\"secure\":true}").getBytes(), Base64.NO_WRAP));
        b.room.getSession().handler.post(new ConnectTask(b.room.getSession(), b.room));
        assertEquals(2000, ((MilatroError) b.await("onRoomError")[2]).getCode());
        // After the failed open the session is back in kDisconnected, so the room can connect
        // again.
        assertEquals(ConferenceConnection.State.kDisconnected, b.room.getSession().state);

        try {
            // A room made without an id has never connected and so has no session; publishing on
            // it throws MilatroException.
            new MilatroRoom(a.client).publish(new MilatroStream(context()));
            fail("published without a session");
        } catch (MilatroException expected) {
        }
    }
}
