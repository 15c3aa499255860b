package com.lorvetix.bean;

import java.io.Serializable;

/**
 * 收藏记录. No caller reads its fields.
 */
public class Favorite implements Serializable {
}
