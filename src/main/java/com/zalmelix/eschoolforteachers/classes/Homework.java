package com.zalmelix.eschoolforteachers.classes;

import java.io.Serializable;

/**
 * One homework from homework.php. It orders by id, so a sort followed by a reverse puts the
 * newest first. An iHomework of 0 marks the blank row of an empty list.
 */
public class Homework implements Serializable, Comparable<Homework> {

    public int iHomework;
    public int iSubject;
    public String sUser;
    public String sSubject;
    public String sCode;
    public String sDetails;
    public String sPicture1, sPicture2, sPicture3;
    public String sFile1, sFile2, sFile3;
    public String sStatus;

    public Homework() {
        this(0, 0, "", "", "", "", "", "", "", "", "", "", "");
    }

    public Homework(int iHomework, int iSubject, String sUser, String sSubject, String sCode, String sDetails,
                    String sPicture1, String sPicture2, String sPicture3,
                    String sFile1, String sFile2, String sFile3, String sStatus) {
        this.iHomework = iHomework;
        this.iSubject = iSubject;
        this.sUser = sUser;
        this.sSubject = sSubject;
        this.sCode = sCode;
        this.sDetails = sDetails;
        this.sPicture1 = sPicture1;
        this.sPicture2 = sPicture2;
        this.sPicture3 = sPicture3;
        this.sFile1 = sFile1;
        this.sFile2 = sFile2;
        this.sFile3 = sFile3;
        this.sStatus = sStatus;
    }

    @Override
    public int compareTo(Homework obj) {
        return Integer.compare(this.iHomework, obj.iHomework);
    }
}
