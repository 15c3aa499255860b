package com.lorvetix.bean;

import java.io.Serializable;

/**
 * 积分记录, parsed by UserInfoEngine from myintegral. No caller reads its fields.
 */
public class Integral implements Serializable {
}
