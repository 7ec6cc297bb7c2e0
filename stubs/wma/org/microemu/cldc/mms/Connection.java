/*
 * Stand-in for the phone's JSR 205 "mms://" connection in MicroEmulator 2.0.4, which loads
 * org.microemu.cldc.mms.Connection for that protocol. It records like the sms one.
 */
package org.microemu.cldc.mms;

public class Connection extends org.microemu.cldc.sms.Connection {
}
