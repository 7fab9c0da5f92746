package javay.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base class of the editor: the phone's runtime starts, pauses and destroys it.
 */
public abstract class MIDhack extends MIDlet {
}
