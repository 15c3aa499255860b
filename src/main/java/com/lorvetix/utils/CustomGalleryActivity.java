package com.lorvetix.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lorvetix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择：列出手机里的图片（新的在前）。
 * "luminous.ACTION_PICK" 点一张即返回它的路径 "single_path"；
 * "luminous.ACTION_MULTIPLE_PICK" 最多选 "size" 张，点确定按选择顺序返回 "all_path"（String[]）。
 */
public class CustomGalleryActivity extends Activity {

	@ViewInject(R.id.gridGallery)
	private GridView gridGallery;
	@ViewInject(R.id.btnGalleryOk)
	private Button btnGalleryOk;
	@ViewInject(R.id.imgNoMedia)
	private ImageView imgNoMedia;

	private boolean multiple;                                 // 是否多选
	private int size;                                         // 多选时最多可选的张数
	private List<String> paths = new ArrayList<String>();     // 所有图片路径
	private List<String> selected = new ArrayList<String>();  // 已选图片路径
	private GalleryAdapter adapter;
	private DisplayImageOptions imgOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		ViewUtils.inject(this);

		// Any other action, including none, means single pick, with no OK button.
		multiple = "luminous.ACTION_MULTIPLE_PICK".equals(getIntent().getAction());
		// Without a "size" extra the limit is 0, so in multiple mode every tap only shows the
		// limit toast.
		size = getIntent().getIntExtra("size", 0);
		btnGalleryOk.setVisibility(multiple ? View.VISIBLE : View.GONE);

		// resetViewBeforeLoading stops a recycled cell from showing its previous photo while the
		// new one loads. RGB_565 and integer subsampling keep a grid of photos small in memory.
		imgOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// paths must be filled before the empty notice is decided and before the adapter reads it.
		loadImages();
		imgNoMedia.setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);
		adapter = new GalleryAdapter();
		gridGallery.setAdapter(adapter);
		gridGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clickImage(paths.get(position));
			}
		});
	}

	/**
	 * 功  能： 读取媒体库中所有图片的路径
	 */
	private void loadImages() {
		// Newest first by DATE_ADDED. A null cursor leaves the list empty.
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// DATA is the file path. It doubles as the image's identity in selected.
				paths.add(cursor.getString(0));
			}
			cursor.close();
		}
	}

	/**
	 * 功  能： 单选时直接返回；多选时切换选中，超过 size 张时提示
	 */
	private void clickImage(String path) {
		if (!multiple) {
			Intent data = new Intent();
			data.putExtra("single_path", path);
			setResult(RESULT_OK, data);
			finish();
		} else if (selected.contains(path)) {
			selected.remove(path);
			adapter.notifyDataSetChanged();
		} else if (selected.size() < size) {
			selected.add(path);
			adapter.notifyDataSetChanged();
		} else {
			// Reached only when size images are already chosen.
			Toast.makeText(this, "最多只能选择" + size + "张图片", Toast.LENGTH_SHORT).show();
		}
	}

	@OnClick(R.id.btnGalleryOk)
	public void clickOk(View view) {
		Intent data = new Intent();
		// Paths come in tap order. An empty array is returned when nothing was chosen.
		data.putExtra("all_path", selected.toArray(new String[selected.size()]));
		setResult(RESULT_OK, data);
		finish();
	}

	private class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(CustomGalleryActivity.this)
						.inflate(R.layout.gallery_item, parent, false);
				holder = new ViewHolder();
				holder.imgQueue = (ImageView) convertView.findViewById(R.id.imgQueue);
				holder.imgQueueMultiSelected = (ImageView) convertView
						.findViewById(R.id.imgQueueMultiSelected);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String path = paths.get(position);
			ImageLoader.getInstance().displayImage("file://" + path, holder.imgQueue, imgOptions);
			// Set on every bind, so a recycled cell never keeps another photo's tick.
			holder.imgQueueMultiSelected.setVisibility(selected.contains(path) ? View.VISIBLE
					: View.GONE);
			return convertView;
		}
	}

	private static class ViewHolder {
		ImageView imgQueue;
		ImageView imgQueueMultiSelected;
	}
}
