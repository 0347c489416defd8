/*
 * Activity that shows product photos: it loads every Fotos record from FotosBD into a Gallery, and
 * a tap on one decodes that photo's JPEG from the app's files folder into the large ImageView. A
 * toast reports whether the list was loaded and its size.
 */
package br.com.zenronor.sarandroid.produto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.zenronor.sarandroid.GlobalActivity;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.database.FotosBD;
import br.com.zenronor.sarandroid.uimodels.BaseAdapterFotosProduto;
import br.com.zenronor.sarandroid.vo.Fotos;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FotosProduto extends GlobalActivity {

	ImageView image;
	List<Fotos> listaFotos;
	Gallery galeria;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;
		setContentView(R.layout.activity_fotos_produto);

		galeria = (Gallery) findViewById(R.id.gallery1);
		image = (ImageView) findViewById(R.id.ImageViewTeste);

		try {
			listaFotos = carregaFotos();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If loading throws, the list stays null and the screen returns with an empty gallery.
		if(listaFotos == null){
			Toast.makeText(getApplicationContext(), "Lista é null", Toast.LENGTH_LONG).show();
			return;
		} else {
			Toast.makeText(getApplicationContext(), "Lista não é null. Tamanho: "+listaFotos.size(), Toast.LENGTH_LONG).show();
		
		}
		// The application context is held in a final local so the click listener below can reach
		// the files folder.
		final Context contex = getApplicationContext();
		BaseAdapterFotosProduto adapter = new BaseAdapterFotosProduto(getApplicationContext(), listaFotos);
		 galeria.setAdapter(adapter);
		 galeria.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	           public void onItemClick(AdapterView parent, View v, int position, long id) {
	        	   Fotos foto = listaFotos.get(position);	        	   
	        	   // The file name is "p", the product id padded to six digits, "_", the order
	        	   // padded to two digits, then ".jpg"; id 42 with order 3 gives p000042_03.jpg in
	        	   // the "SAR Plus" folder.
	        	   String folder = contex.getFilesDir() + File.separator
							+ "SAR Plus";

					DecimalFormat formatoIdProduto = new DecimalFormat("000000");
					DecimalFormat formatoOrdem = new DecimalFormat("00");

					Bitmap b = BitmapFactory.decodeFile(folder + File.separator + "p"
							+ formatoIdProduto.format(foto.getIdProduto()) + "_"
							+ formatoOrdem.format(foto.getOrdem()) + ".jpg");

		        
		        // decodeFile returns null for a missing or unreadable file, which clears the
		        // image.
		        image.setImageBitmap(b);
	           }
	       });
	}

	private List<Fotos> carregaFotos() throws Exception {
		// The empty list is replaced by whatever FotosBD.selectAll returns.
		List<Fotos> fotos = new ArrayList<Fotos>();
		FotosBD fBD = new FotosBD();
		
		fotos = fBD.selectAll(getApplicationContext());
		return fotos;
	}

}
