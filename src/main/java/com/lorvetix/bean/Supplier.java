package com.lorvetix.bean;

import java.io.Serializable;

/**
 * 供应商资料, sent by SupplierEngine.updateSupplierInfo. No caller sets its fields.
 */
public class Supplier implements Serializable {
}
