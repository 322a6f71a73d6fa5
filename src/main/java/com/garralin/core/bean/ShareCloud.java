package com.garralin.core.bean;

import java.io.Serializable;

/**
 * A cloud query result shared between users.
 */
public class ShareCloud implements Serializable {
}
