package io.garravio.bitradio.BitradioPlayer;

/** For the tests: a listen-time counter joined to a player the way BitradioPlayer joins its own. */
public class ListenTicks {

    public static Runnable joinedTo(BitradioPlayer player) {
        BitradioPlayerListen listen = new BitradioPlayerListen();
        listen.setBitradioPlayer(player);
        return listen;
    }
}
