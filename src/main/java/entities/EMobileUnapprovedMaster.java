package entities;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable only while every element of Masters is. Masters stays null until set.
 */
public class EMobileUnapprovedMaster implements Serializable {
    public List<EMobileMasterEx> Masters;
}
