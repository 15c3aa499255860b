package com.lorvetix.bean;

import java.io.Serializable;

/**
 * 服务端版本, parsed by UserInfoEngine from GetServiceVersion. No caller reads its fields.
 */
public class Version implements Serializable {
}
