package com.calrotec.flip;

/**
 * Returns the class that activates the Programmer dialog:
 * a ProgrammerDemo if we are in "Demo Mode", otherwise the
 * normal programming class.
 * 
 * 
 * 
 */
public class ProgrammerFactory
{

	public static Programmer createProgrammer(Flip flip)
	{

		Programmer prog = null;
		// The demo variant never calls the native programming method.
		if (flip.isDemo()) {
			prog = new ProgrammerDemo(flip);
		} else {
			prog = new Programmer(flip);
		}
		return prog;
	}

}
