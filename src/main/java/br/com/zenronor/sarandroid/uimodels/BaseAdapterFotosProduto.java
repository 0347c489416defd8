/*
 * Feeds a Gallery with one square thumbnail per Fotos entry. The photo list is kept as given, and
 * each item's position doubles as its id. getView decodes the photo from its JPEG file on every
 * call.
 */
package br.com.zenronor.sarandroid.uimodels;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import br.com.zenronor.sarandroid.vo.Fotos;

import java.io.File;
import java.util.List;

/**
 * Gallery thumbnails of the product photos stored under "SAR Plus" in the app files folder.
 */
@SuppressWarnings("deprecation")
public class BaseAdapterFotosProduto extends BaseAdapter {

	private final Context context;
	private final List<Fotos> fotos;

	public BaseAdapterFotosProduto(Context context, List<Fotos> fotos) {
		this.context = context;
		this.fotos = fotos;
	}

	@Override
	public int getCount() {
		return fotos.size();
	}

	@Override
	public Object getItem(int position) {
		return fotos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view was built by this method, so the cast holds; only a fresh view gets the
		// 150 by 150 pixel size and the center crop.
		ImageView image = (ImageView) convertView;
		if (image == null) {
			image = new ImageView(context);
			image.setLayoutParams(new Gallery.LayoutParams(150, 150));
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		// Same file name as FotosProduto: p + idProduto (6 digits) + _ + ordem (2 digits).
		Fotos foto = fotos.get(position);
		// For idProduto 42 and ordem 3 the name is p000042_03.jpg; an id longer than six digits
		// just makes the name longer.
		File file = new File(new File(context.getFilesDir(), "SAR Plus"),
				String.format("p%06d_%02d.jpg", foto.getIdProduto(), foto.getOrdem()));
		// decodeFile returns null for a missing or unreadable file, which leaves the image blank;
		// the full bitmap is decoded on each call, with no cache or downsampling.
		image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		return image;
	}
}
