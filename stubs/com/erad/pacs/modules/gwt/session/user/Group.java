/* Stand-in for the platform's user group, which can't be had here: only the admin group's ID. */
package com.erad.pacs.modules.gwt.session.user;

public class Group {

    public static final String ADMIN_GROUP_ID = "admin";
}
