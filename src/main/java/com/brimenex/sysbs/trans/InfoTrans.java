/*
 * One titled group of text lines, built from the JSON reply in MyInfoFragment.
 */
package com.brimenex.sysbs.trans;

import java.util.ArrayList;
import java.util.List;

public class InfoTrans {
    String title;
    public List<String> infoList = new ArrayList<String>();
}
