package dz.ghiyab.sms;

public final class R { private R(){} }
