/*
 * Contract for a drive root that exposes a settable display name and a numeric id.
 */
package net.jallanor.texteditor.screen.fileexplore;

public interface DriveRoot
{

	void setDriveName(String name);
	String getDriveName();

	void setRootID(long rootID);
	long getRootID();
}
