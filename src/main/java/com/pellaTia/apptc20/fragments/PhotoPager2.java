/*
 * Shows a swipeable gallery of the parser's photos, each cached under the external cache directory
 * and downloaded only when the file is missing. Page changes update the caption and the static
 * fotoCorrente, which the static share method reads, so the share button refers to the page last
 * shown by any instance. setParser must be called before the view is created; without it the pager
 * has no pages.
 */
package com.pellaTia.apptc20.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.File;

/**
 * Scorre le foto del parser: ogni foto si scarica da indirizzo + argomento url + id della foto; si parte
 * dall'argomento position. La barra sotto mostra numero e didascalia (il tocco sulla foto la mostra o
 * nasconde) e il bottone che condivide la foto corrente, dopo il permesso (richiesta 123).
 */
public class PhotoPager2 extends Fragment {

	/**
	 * Static, so it is shared by every instance and outlives the fragment; null until a page is
	 * shown.
	 */
	private static File fotoCorrente;
	private WauXMLDomParser parser;
	private View banner;
	private TextView didascalia;

	public void setParser(WauXMLDomParser parser) {
		this.parser = parser;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photo_pager, container, false);
		banner = v.findViewById(R.id.foto_banner);
		didascalia = (TextView) v.findViewById(R.id.foto_didascalia);
		v.findViewById(R.id.foto_condividi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without the storage permission only the request is sent; its answer goes to the
				// activity's permission callback and the share is not done on this tap.
				if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
					share(getActivity());
				else
					getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
			}
		});
		ViewPager pager = (ViewPager) v.findViewById(R.id.foto_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return parser == null ? 0 : parser.getItemsLength();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Pages are the ImageViews themselves, as instantiateItem returns the view it
				// adds.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				final ImageView img = new ImageView(getActivity());
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Each tap on the photo toggles the caption bar.
						banner.setVisibility(banner.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
					}
				});
				// Example: item id 17 maps to foto/foto_17.jpg in the external cache dir,
				// downloaded from indirizzo + url argument + "17".
				File file = fileFoto(getActivity(), position);
				if (file.exists()) {
					// A cached file is decoded here on the main thread.
					img.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
				} else {
					new HttpToFileTask(file.getParent(), file.getName(), getActivity(), false) {
						@Override
						protected void doWithFile(File scaricato) {
							img.setImageBitmap(BitmapFactory.decodeFile(scaricato.getAbsolutePath()));
						}
					}.execute(getString(R.string.indirizzo) + getArguments().getString("url") + parser.getItemIdByIndex(position));
				}
				container.addView(img);
				return img;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mostraFoto(position);
			}
		});
		int position = getArguments().getInt("position", 0);
		pager.setCurrentItem(position);
		// Called directly because setCurrentItem(0) on a pager already at 0 fires no page change,
		// and the caption would stay empty.
		mostraFoto(position);
		return v;
	}

	private File fileFoto(Activity activity, int position) {
		return new File(activity.getExternalCacheDir(), "foto" + File.separator + "foto_" + parser.getItemIdByIndex(position) + ".jpg");
	}

	private void mostraFoto(int position) {
		// Out-of-range positions are ignored, as is a missing parser.
		if (parser == null || position >= parser.getItemsLength())
			return;
		fotoCorrente = fileFoto(getActivity(), position);
		Node testo = parser.getChildWithName(parser.getItems().item(position), "_DIDASCALIA");
		// Example: the third of ten photos with a caption gives "3/10  caption"; the caption's
		// HTML is rendered as plain text.
		didascalia.setText((position + 1) + "/" + parser.getItemsLength() + (testo == null ? "" : "  " + Html.fromHtml(testo.getTextContent())));
	}

	/** Nasconde la barra della didascalia. */
	public void hideBanner() {
		if (banner != null)
			banner.setVisibility(View.GONE);
	}

	/** Condivide la foto mostrata (quando e' gia' scaricata). */
	public static void share(Activity activity) {
		// A photo not yet downloaded is not shared and nothing is shown.
		if (fotoCorrente == null || !fotoCorrente.exists())
			return;
		try {
			// The method is called by reflection; when it is absent the error is only printed and
			// the share goes on with the file Uri.
			StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fotoCorrente));
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.condividi)));
	}
}
