package de.talvizo.dewpointandroid.helper;

public class ReleaseController {
    // Hier wird gesteuert, ob es die Free oder die Pro Version wird.
    static public final boolean ProVersion = false;
}
