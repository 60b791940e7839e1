package com.dravanex.scale.config;

import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.List;

/**
 * Users to delete from a WSP scale at the next connection; null when there are none. The list
 * is handed out as held, and the reader clears it.
 */
public class WspUserDeleteConfig {

    private static final WspUserDeleteConfig INSTANCE = new WspUserDeleteConfig();

    /**
     * Only the reference is volatile. The list is stored as passed, so the setter's caller and the
     * reader share one list.
     */
    private volatile List<VisitUser> deleteUser;

    private WspUserDeleteConfig() {
    }

    public static WspUserDeleteConfig getInstance() {
        return INSTANCE;
    }

    public List<VisitUser> getDeleteUser() {
        return deleteUser;
    }

    /**
     * Pass null when there are no users to delete.
     */
    public void setDeleteUser(List<VisitUser> deleteUser) {
        this.deleteUser = deleteUser;
    }
}
