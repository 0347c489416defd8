/*
 * Shows one Produto, passed as the serializable "PRODUTO" extra, on a detail screen. onCreate
 * inflates the layout, binds the views and reads the extra. onStart then copies the product into
 * the fields each time the screen starts, and closes the screen when no product arrived. finish is
 * overridden, so every close, including the OK button, plays the push-right slide animation.
 */
package br.com.zenronor.sarandroid.produto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.zenronor.sarandroid.GlobalActivity;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.vo.Produto;

import java.io.File;

public class UpdateProduto extends GlobalActivity implements
		View.OnClickListener {

	private Button btFotosProdutos, btOk;
	private EditText etDescricaoProduto, etReferenciaProduto,
			etMarcaProduto;
	private TextView tvCodigoProduto, tvPrecoProduto1,
			tvPrecoProduto2, tvPrecoProduto3, tvEstoqueProduto,
			tvQtdVolume, tvClasseABC, tvDtModificacaoProduto;
	private ImageView imageProduto;

	private Produto produto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the activity is already finishing after super.onCreate, nothing is bound and produto
		// stays null. onStart then reaches fillFields, which only calls finish and never touches
		// the unbound views.
		if (!isFinishing()) {
			setContentView(R.layout.activity_update_produto);

			tvCodigoProduto = (TextView) findViewById( R.id.tvCodigo_produto );
			
			tvPrecoProduto1 = (TextView) findViewById( R.id.tvPreco_produto1 );
			tvPrecoProduto2 = (TextView) findViewById( R.id.tvPreco_produto2 );
			tvPrecoProduto3 = (TextView) findViewById( R.id.tvPreco_produto3 );			
			
			tvEstoqueProduto = (TextView) findViewById( R.id.tvEstoque_produto );
			tvEstoqueProduto = (TextView) findViewById( R.id.tvEstoque_produto );
			
			tvQtdVolume = (TextView) findViewById( R.id.tvQtdVolume_produto );
			
			tvClasseABC = (TextView) findViewById( R.id.tvClasseProduto );
			
			tvDtModificacaoProduto = (TextView) findViewById( R.id.tvDt_modificacaoProduto );
			
			etDescricaoProduto = (EditText) findViewById( R.id.etDescricao_produto );
			etReferenciaProduto = (EditText) findViewById( R.id.etReferencia_produto );
			etMarcaProduto = (EditText) findViewById( R.id.etMarca_produto );
			
			btOk = (Button) findViewById( R.id.btOk_produto );
			
			btOk.setOnClickListener( this );

			// produto is set only when the intent carries extras. Without them it stays null and
			// fillFields closes the screen.
			if( getIntent().getExtras() != null ){
				Bundle extras = getIntent().getExtras();
				produto = (Produto) extras.getSerializable( "PRODUTO" );				
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every start, including a return from the background, so the fields are rewritten
		// from the same produto object each time.
		fillFields();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Set after super.finish so the slide replaces the default exit transition.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	private void fillFields(){
		if( produto != null ){
			tvCodigoProduto.setText( produto.getCodigo() );
			
			// The three prices go through Util.formataValorMonetario. Stock and volume quantity
			// below use Util.formataValor2 instead.
			tvPrecoProduto1.setText( Util.formataValorMonetario(produto.getValor1()) );
			tvPrecoProduto2.setText( Util.formataValorMonetario(produto.getValor2()) );
			tvPrecoProduto3.setText( Util.formataValorMonetario(produto.getValor3()) );
			
			tvEstoqueProduto.setText( Util.formataValor2(produto.getQtdEstoque()) );
			
			tvQtdVolume.setText( Util.formataValor2(produto.getQtdVolume()) );
		
			// Only the exact, case-sensitive strings "A", "B" or "C" are shown. A null, lower-case
			// or any other class displays "Sem classe".
			if
			(
				produto.getClasse() != null &&
				(
					produto.getClasse().equals("A") ||
					produto.getClasse().equals("B") ||
					produto.getClasse().equals("C")
				)
			){
				tvClasseABC.setText( produto.getClasse() );	
			}else{
				tvClasseABC.setText( "Sem classe" );	
			}
			
			tvDtModificacaoProduto.setText( Util.formatDate( produto.getDtAtual() ) );
			
			etDescricaoProduto.setText( produto.getDescrDet() );
			etReferenciaProduto.setText( produto.getReferencia() );
			etMarcaProduto.setText( produto.getMarca() );
			
		}else{
			// With no product there is nothing to show, so the screen closes at once.
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Only btOk is registered with this listener, and the identity check ignores any other
		// view.
		if( v == btOk ){
			finish();
		}		
	}
	
	private void carregaImage(){
		File fotosPath = new File( getApplicationContext().getFilesDir(), "SAR Plus" );
		
		String fileName = fotosPath.getAbsolutePath() + File.separator +  "p000002_01.jpg";
		
		Bitmap bitmap = BitmapFactory.decodeFile( fileName );
		
		imageProduto.setImageBitmap( bitmap );
	}

}
