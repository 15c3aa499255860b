package com.lorvetix.bean;

import java.io.Serializable;

/**
 * 帮助条目, parsed by HelpEngine from HelpList and HelpDetail. No caller reads its fields.
 */
public class Help implements Serializable {
}
