/*
 * Groups a single custom permission name as a constant inside a nested permission class.
 */
package com.brirorio.cricketworldcup2019;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE="com.brirorio.cricketworldcup2019.permission.C2D_MESSAGE";
    }
}
