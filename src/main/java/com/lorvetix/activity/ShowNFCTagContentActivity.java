/*
 * Shows the text carried by the NDEF text records in the launching intent. readTagText walks every
 * message and record and keeps only well-known records of the text type. It joins their decoded
 * text with newlines, and decodeText strips the status byte and language code before decoding.
 */
package com.lorvetix.activity;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lorvetix.R;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 显示 NFC 标签内容：LaunchUI 转来的 NDEF 意图里所有文本记录的文字，每条一行。
 */
public class ShowNFCTagContentActivity extends BaseActivity {

	@ViewInject(R.id.textview_tag_content)
	private TextView textview_tag_content;

	@Override
	protected void initCreate() {
		setContentView(R.layout.activity_show_nfctag_content);
		ViewUtils.inject(this);
		textview_tag_content.setText(readTagText(getIntent()));
	}

	/**
	 * 功  能： 取出意图中 NDEF 消息里的文本记录
	 */
	private String readTagText(Intent intent) {
		StringBuilder text = new StringBuilder();
		Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		// An intent without the NDEF messages extra yields an empty string, so the view is left
		// blank.
		if (messages != null) {
			for (Parcelable message : messages) {
				for (NdefRecord record : ((NdefMessage) message).getRecords()) {
					if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
							&& Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
						if (text.length() > 0) {
							text.append('\n');
						}
						text.append(decodeText(record.getPayload()));
					}
				}
			}
		}
		return text.toString();
	}

	/**
	 * 功  能： 解析 NFC Forum 文本记录：首字节最高位为 1 是 UTF-16，否则 UTF-8；
	 * 低 6 位是语言代码的长度，语言代码之后才是文字
	 */
	private String decodeText(byte[] payload) {
		Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
		int languageLength = payload[0] & 0x3f;
		// Example: the payload 0x02 'e' 'n' 'H' 'i' has bit 7 clear, so it decodes as UTF-8, and
		// its language length is 2. Decoding therefore starts at offset 3 and reads 5 - 1 - 2 = 2
		// bytes, giving "Hi".
		return new String(payload, 1 + languageLength, payload.length - 1 - languageLength,
				charset);
	}
}
