package com.garralin.cq_contacts.bean;

import java.io.Serializable;

/**
 * A contact to chat with, as ARouterManager.startToChat hands it on.
 */
public class Personal implements Serializable {
    private String id;
    private String accid;
    private String name;
    private String post;
    private String zhuanBanRole;
}
