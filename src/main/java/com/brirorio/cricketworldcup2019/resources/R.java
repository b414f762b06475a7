package com.brirorio.cricketworldcup2019.resources;

/**
 * Resource identifiers for the included drawables and sounds.
 */
public final class R
{

    public static final class drawable
    {
        public static final int notify_icon_small=0x7f06009a;

        private drawable() { }
    }

    public static final class raw
    {

        public static final int boing=0x7f0b0000;

        private raw() { }
    }

    private R() { }
}
