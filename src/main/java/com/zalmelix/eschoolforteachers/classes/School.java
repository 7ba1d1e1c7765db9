package com.zalmelix.eschoolforteachers.classes;

/**
 * A school from schools.php. sServer is the school's server address, "" when the school is not
 * linked yet, or the package name of a separate app.
 */
public class School {

    public int iSchool;
    public String sName;
    public String sOrganization;
    public String sLogo;
    public String sServer;

    public School(int iSchool, String sName, String sOrganization, String sLogo, String sServer) {
        this.iSchool = iSchool;
        this.sName = sName;
        this.sOrganization = sOrganization;
        this.sLogo = sLogo;
        this.sServer = sServer;
    }
}
