/*
 * Static helpers for the order-taking app. They cover date and number formatting, SQL quote
 * escaping, CNPJ/CPF check digits and fixed-width padding, and build order documents for sending.
 * Class initialization runs the private constructor once, and that constructor fills the shared
 * formatters the static format methods rely on. There are two export paths. enviaPedidoEmail2
 * writes a fixed-width text report to public Downloads, then hands a content URI to envia, which
 * runs a two-step confirmation before starting a send chooser. enviaPedidoEmail draws a paginated
 * PDF into app-private storage and opens it through abrePDF. The text path shares state through
 * the static fields model, path, diretorio, emailCliente and atualizaEmail, which are read later
 * by its dialog callbacks and by envia.
 */
package br.com.zenronor.sarandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import br.com.zenronor.sarandroid.database.ClienteDB;
import br.com.zenronor.sarandroid.pedido.UpdatePedItemActivity;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.ItemPedido;
import br.com.zenronor.sarandroid.vo.Pedido;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class Util {

	private static final String TAG = Util.class.getSimpleName();

	/**
	 * Both formatters are assigned only by the constructor: sdfDB gives the year-first form used
	 * for storage, and sdfVisual gives the day-first form shown to users.
	 */
	static SimpleDateFormat sdfDB;
	static SimpleDateFormat sdfVisual;
	/**
	 * Creating this instance during class initialization runs the constructor before any static
	 * method body executes. The formatter fields declared after it carry no initializer, so
	 * nothing resets them; adding an "= null" initializer below this line would wipe what the
	 * constructor set.
	 */
	private static final Util instance = new Util();
	
	static NumberFormat nfValor;
	static DecimalFormat dfMonetario;

	/**
	 * Shared state for enviaPedidoEmail2. The report text, its content URI and the output folder
	 * are kept here so the anonymous dialog callbacks can read them after the method returns.
	 */
	static Uri path;
	static StringBuilder model;
	static File diretorio = null;
	static String emailCliente;
	/**
	 * Starts true and is reset to true each time the missing-email prompt is built. The prompt's
	 * checkbox changes it, and envia reads it to decide whether to persist the client's email.
	 */
	static boolean atualizaEmail = true;

	private static final int minDecimais = 8;
    /**
     * Upper bound on fraction digits passed to nfValor in the constructor. formataNumero(String)
     * applies the same limit of 8 as a literal.
     */
    private static final int maxDecimais = 8;

	public Util getInstance() {
		return instance;
	}
	
	/**
	 * Runs exactly once, through the static instance. The currency instance is cast to
	 * DecimalFormat so applyPattern can replace its pattern, which removes the currency symbol;
	 * formataValorMonetario prefixes "R$" itself. Separators still follow the default locale's
	 * symbols.
	 */
	private Util(){
		sdfDB = new SimpleDateFormat("yyyy-MM-dd");
		sdfVisual = new SimpleDateFormat("dd/MM/yyyy");
		
		nfValor = NumberFormat.getInstance();
		nfValor.setMaximumFractionDigits(maxDecimais);
		nfValor.setGroupingUsed(false);
		
		dfMonetario =  (DecimalFormat) NumberFormat.getCurrencyInstance();
		dfMonetario.applyPattern(",##0.00");
	}
	
	/**
	 * Reads the legacy per-type NetworkInfo for mobile and Wi-Fi. A null entry, such as on a
	 * device without that radio, counts as not connected. Either type in CONNECTED state returns
	 * true. When neither is connected, the user sees a toast and the result is false.
	 */
	public static boolean isConnectedToInternet(Context context) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean isConnectedWeb = false;
			boolean isConnectedWifi = false;


			if(netInfo != null)
				isConnectedWeb = (netInfo.getState() == NetworkInfo.State.CONNECTED);
			if( wifiNetInfo!= null)
				isConnectedWifi = (wifiNetInfo.getState() == NetworkInfo.State.CONNECTED);

			if( !isConnectedWeb && !isConnectedWifi)
			{
				Toast.makeText(context, "Você não está conectado a nenhuma rede de internet", Toast.LENGTH_SHORT)
						.show();
			}
			else{	
				return true;
			}

			return false;
		}

	/**
	 * In a pt-BR default locale, 1234.5 becomes "R$1.234,50", with no space after the symbol.
	 */
	public static String formataValorMonetario(double valor)
	{
		return "R$" + dfMonetario.format(valor);
	}
	
	/**
	 * If formatting throws for any reason, the exception is printed and a placeholder in the
	 * dd/MM/yyyy shape is returned instead of propagating.
	 */
	public static String formatDate(Date date){
		try{
			return sdfVisual.format(date);
		}catch(Exception e){
            e.printStackTrace();
			return "##/##/####";
		}
	}
	
	/**
	 * A null date, or sdfDB not yet set, returns null rather than throwing, despite the throws
	 * clause.
	 */
	public static String formatDateDB(Date date) throws Exception{
		if(date != null && sdfDB != null)
			return sdfDB.format(date);
		return null;
	}
	
	/**
	 * A failed parse yields the current date, not null, so callers cannot tell bad input from
	 * today's date.
	 */
	public static Date deformatDateDB(String date){
		try{
			return sdfDB.parse(date);
		}catch(Exception e){
			return new Date();
		}
	}
	
	/**
	 * Trims and doubles single quotes for embedding in an SQL string literal. For example, "
	 * O'Brien " becomes "O''Brien". Null stays null.
	 */
	public static String corrigeString(String texto){
		if(texto != null)
			return texto.trim().replace("'", "''");
		return null;
	}
	
	/**
	 * Truncation counts characters after escaping. For example, "ab'c" with limit 3 escapes to
	 * "ab''c" and is then cut to "ab'". A limit equal to the escaped length returns the whole
	 * string through substring.
	 */
	public static String corrigeString(String texto , int tamanhoMaximo){
		if(texto != null){
			String result = corrigeString(texto);
			if(tamanhoMaximo > result.length())
				return result;
			else
				return result.substring(0, tamanhoMaximo);
		}
		return null;
	}
	
	/**
	 * Renders the full stack trace into a string. sendError uses it in the body of the error
	 * email.
	 */
	public static String getStackTrace(Throwable erro) {
		  final StringWriter result = new StringWriter();
		  final PrintWriter printWriter = new PrintWriter(result, true);
		  erro.printStackTrace(printWriter);
		  return result.getBuffer().toString();
	}
	
	/**
	 * Builds a 106-column text report, made of header, client line, item table and totals footer.
	 * It writes the report to Downloads/JCS/Pedido.txt and then either sends it directly or first
	 * asks for an email address. A null activity or order fails fast with a generic exception.
	 */
	public static void enviaPedidoEmail2(final Activity activity, Pedido ped) throws Exception{
		
		if(activity == null || ped == null){
			throw new Exception("Erro ao enviar pedido.");
		}
		
		StringBuilder builder = null;
		
		// Fresh buffer for this call. The later dialog callbacks read model, not the local
		// builder, which is the same object.
		model = new StringBuilder();
		
		diretorio = null;
		
		String pasta = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				+ "/JCS/";
		
		diretorio = new File(pasta);
		diretorio.mkdirs();
		
		File arquivoPedido = new File(pasta, "Pedido.txt");
		arquivoPedido.getParentFile().mkdirs();
		
		// preencherString("-", "-", 104, 1) appends 103 dashes to the single dash, giving 104.
		// With the two asterisks the border is 106 characters wide, matching each "|" + 104 + "|"
		// row.
		String borda = "*" + Util.preencherString("-", "-" , 104 , 1) + "*";
		
		Cliente cliente = ped.getCliente();
		builder = model;
		builder.append(borda + "\n");
		builder.append("|");
		builder.append(Util.preencherString(" Número: " + Util.codigoFormatado(ped.getNumero()) + "     Data : " + Util.formatDate(ped.getData()) , " " ,104 , 1));
		builder.append("|");
		builder.append("\n");
		
		// Company names longer than 45 characters are cut to their first 46 characters. Shorter
		// names pass through unchanged.
		String dadoCliente1 = cliente.getRazao().length()>45? cliente.getRazao().substring(0, 46) : cliente.getRazao();
		// Pessoa 1 is labelled as CNPJ; every other value is labelled as CPF.
		String dadoCliente2 = cliente.getPessoa() == 1? "   CNPJ: " + cliente.getCgcpf() : "   CPF: " + cliente.getCgcpf();
		String dadoCliente3 = cliente.getInscricao()!=null? "   IE: " + cliente.getInscricao() : "   IE: " ;
		builder.append("|");
		builder.append(" Cliente: ");
		// " Cliente: " takes 10 characters, so padding to 94 keeps the row at 104 between the
		// pipes. Longer content is not cut and widens the row.
		builder.append(Util.preencherString(dadoCliente1 + " " + dadoCliente2+ " "+dadoCliente3, " " , 94, 1));
		builder.append("|");
		builder.append("\n");
		builder.append(borda);
		
		// Sums per-item discounts. The footer adds the order-level discount to this sum.
		Double totalDesconto = 0d;
		if(ped.getPedItens() != null && !ped.getPedItens().isEmpty()){
			
			builder.append("\n\n"+borda + "\n");
			// Column widths between the pipes are 10, 3, 43, 8, 8, 11, 7 and 7, and the padding
			// calls below use the same widths.
			builder.append("|   Qtdade |Und|Descricao dos Produtos                     |Unitario|Desc.($)|T o t a l  | IPI   |ICMS-ST|");
			builder.append("\n");
			builder.append("|----------|---|-------------------------------------------|--------|--------|-----------|-------|-------|");
			
			for(ItemPedido itemPedido : ped.getPedItens()){
				builder.append("\n");
				// Numbers are right-aligned (lado 2) and the description is left-aligned and then
				// cut to 43. Padding never truncates, so a number wider than its column pushes
				// later columns right.
				String qtdade = Util.preencherString(Util.formataValor2(itemPedido.getQuantidade()), " " , 10, 2);
				String unidade = Util.preencherString(itemPedido.getProduto().getUnidade(), " "			, 3, 2);
				String descricao = Util.preencherString(itemPedido.getProduto().getDescrDet(), " "		, 43, 1);
				descricao = descricao.length() > 43? descricao.substring(0, 43): descricao;
				String valor = Util.preencherString(Util.formataValor2(itemPedido.getValor()), " "	, 8, 2);
				String descontovalor = Util.preencherString(Util.formataValor2(itemPedido.getDescontoV()), " "	, 8, 2);
				String total   = Util.preencherString(Util.formataValor2(itemPedido.getTotal()), " "					, 11, 2);
				String vlIpi   = Util.preencherString(Util.formataValor2(itemPedido.getVlIpi()), " "					, 7, 2);
				String vlIcmsST= Util.preencherString(Util.formataValor2(itemPedido.getVlIcmsST()), " "				, 7, 2);
				builder.append("|");
				builder.append(qtdade);
				builder.append("|");
				builder.append(unidade);
				builder.append("|");
				builder.append(descricao);
				builder.append("|");
				builder.append(valor);
				builder.append("|");
				builder.append(descontovalor);
				builder.append("|");
				builder.append(total);
				builder.append("|");
				builder.append(vlIpi);
				builder.append("|");
				builder.append(vlIcmsST);
				builder.append("|");
				
				totalDesconto += itemPedido.getDescontoV();
			}
			builder.append("\n" + borda + "\n");
		}
		
		// The payment description is cut to 20 characters and padded to 21. Each footer width
		// matches the dashed header segment above it.
		String formaPag = Util.preencherString(ped.getFormapag().getDescricao().length()>20?ped.getFormapag().getDescricao().substring(0, 20):ped.getFormapag().getDescricao(), " " , 21, 1);
		String qtdTotal = Util.preencherString(Util.formataValor2(ped.getQtdTotalProduto()), " " 	 								 , 14, 2);
		String descTotal= Util.preencherString(Util.formataValor2(totalDesconto + ped.getDescontoV()), " " 	 								 , 10, 2);
		String totalIPI = Util.preencherString(Util.formataValor2(ped.getTotalIPI()), " " 	 								 , 8, 2);
		String totalST	= Util.preencherString(Util.formataValor2(ped.getTotalIcmsST()), " " 	 								 , 8, 2);
		String total 	= Util.preencherString(Util.formataValor2(ped.getTotal()), " " 	 								 , 14, 2);
		// The representative's name comes from the global company object and is cut to 23
		// characters to fit the last footer column.
		String representante = Util.preencherString(Global.getEmpresa().getRepresentante().getNome().length()>23?Global.getEmpresa().getRepresentante().getNome().substring(0, 23):Global.getEmpresa().getRepresentante().getNome() , " " 	 								 , 23, 1);
		
		builder.append("\n" + borda + "\n");
		builder.append("| Prazo               | Qtd Total    |Desc Total| IPI    | ICMS-ST|  Total       | Representante         |");
		builder.append("\n");
		builder.append("|---------------------|--------------|----------|--------|--------|--------------|-----------------------|");
		builder.append("\n");
		builder.append("|");
		builder.append(formaPag);
		builder.append("|");
		builder.append(qtdTotal);
		builder.append("|");
		builder.append(descTotal);
		builder.append("|");
		builder.append(totalIPI);
		builder.append("|");
		builder.append(totalST);
		builder.append("|");
		builder.append(total);
		builder.append("|");
		builder.append(representante);
		builder.append("|");
		builder.append("\n" + borda + "\n");
		
		// String.getBytes uses the platform default charset, so accented labels such as "Número"
		// are stored in that encoding.
		FileOutputStream fos = new FileOutputStream(arquivoPedido);
		fos.write(model.toString().getBytes());
		fos.close();
		
		// The authority must match a FileProvider declared in the manifest, and the Downloads/JCS
		// folder must be covered by its paths configuration, or getUriForFile throws
		// IllegalArgumentException.
		path = FileProvider.getUriForFile(activity, "br.com.zenronor.sarandroid.fileprovider", arquivoPedido);
		
		// When the client has no usable email, a prompt is shown on the UI thread and sending
		// continues from its Ok button. Otherwise envia is called directly.
		if(ped.getCliente().getEmail() == null || ped.getCliente().getEmail().trim().isEmpty()){
			activity.runOnUiThread(new Runnable() {
				public void run() {
					mostraDialogoEmail();
				}
				// Builds the email prompt: an email-type text field and one checkbox shown
				// checked. The "Fechar" (positive) button only dismisses; the "Ok" (negative)
				// button continues.
				public void mostraDialogoEmail(){
					AlertDialog.Builder alert = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
					final EditText edittext = new EditText(activity);
					edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					alert.setView(edittext);

					alert.setTitle("Cliente sem e-mail cadastrado. Digite um e-mail para prosseguir...");

					DialogInterface.OnMultiChoiceClickListener multiChoice= new DialogInterface.OnMultiChoiceClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							Log.d("CHECK BOX",isChecked+"");
							// The box is shown checked and atualizaEmail is set to true when the
							// dialog is built, so it follows the box.
							// envia reads it to decide whether to save the email.
							atualizaEmail = isChecked;

						}
					};

					atualizaEmail = true;
					alert.setMultiChoiceItems(new CharSequence[]{ "Atualiza Email Cliente" }, new boolean[]{ true }, multiChoice);

					alert.setPositiveButton("Fechar", null);
					alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Blank input closes the dialog without updating the client or sending
							// anything.
							emailCliente = edittext.getText().toString();
							if(emailCliente == null || emailCliente.trim().isEmpty())
							{
								return;
							}
							// The email is set on the in-memory client, so envia's confirmation
							// text and recipient use it. If atualizaEmail is still true, envia
							// also persists it.
							ped.getCliente().setEmail(emailCliente);
							Log.d("Atualiza email: ",""+Util.atualizaEmail);

							envia(activity, "PEDIDO NÚMERO #" + Util.codigoFormatado(ped.getNumero()), model.toString(),ped, path);
							diretorio.delete();
						}
					});
					alert.show();
				}
			});
		}
		else
		{

			// On this path atualizaEmail keeps whatever the last prompt left it at, or true if no
			// prompt has run yet.
			envia(activity, "PEDIDO NÚMERO #" + Util.codigoFormatado(ped.getNumero()), model.toString(),ped, path);

			diretorio.delete();
		}
		
		
	}
	/**
	 * Resolves a folder under the app-specific external Documents directory and creates it when
	 * missing. The File is returned even if mkdirs fails.
	 */
	public static File criarDiretorioPrivado(Context context, String caminho){
		File diretorio = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),caminho);
		if(!diretorio.exists())
		{
			diretorio.mkdirs();
		}
		return diretorio;
	}
	/**
	 * Creates an empty file only when none exists, so an existing file is reused and later
	 * overwritten. An IOException is logged, and the same File object is still returned.
	 */
	public static File criarArquivoPDF(File diretorio,String nomeArquivo){
		File arquivo = new File(diretorio, nomeArquivo);
		try {
			if (!arquivo.exists())
				arquivo.createNewFile();
			return arquivo;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return arquivo;
	}

	/**
	 * Draws the order on 800x1000 PDF pages: a header box, the item table with page breaks, and a
	 * totals box. It saves the result to the app-private JCS/Pedido.pdf and opens it. Unlike the
	 * text path, it never prompts for an email.
	 */
	public static void enviaPedidoEmail(final Activity activity, Pedido ped) throws Exception{
		if(activity == null || ped == null){
			throw new Exception("Erro ao enviar pedido.");
		}

		PdfDocument document = new PdfDocument();
		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(800, 1000, 1).create();
		PdfDocument.Page page = document.startPage(pageInfo);
		Canvas canvas = page.getCanvas();

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(12);

		model = new StringBuilder();

		String pasta = Objects.toString(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));

		File diretorio = criarDiretorioPrivado(activity,"JCS");
        File arquivoPedido = criarArquivoPDF(diretorio,"Pedido.pdf");
		arquivoPedido.getParentFile().mkdirs();

		Cliente cliente = ped.getCliente();

		String representante = Util.preencherString(Global.getEmpresa().getRepresentante().getNome().length()>26?Global.getEmpresa().getRepresentante().getNome().substring(0, 26):Global.getEmpresa().getRepresentante().getNome() , " " 	 								 , 26, 1);

		// Layout constants: text starts at x 35, the first baseline is y 40, and the header box
		// spans y 20 to 75 between x 30 and x 670 (30 + 640).
		int x = 35;
		int y = 40;

		int startYTotal = 20;
		int endYTotal = 75;
		int xLimiteDados = 30;
		canvas.drawLine(xLimiteDados, startYTotal, 670, startYTotal, paint);
		// Each label is drawn bold and its value regular. The typeface is switched back each time
		// because the same Paint is used for every draw call.
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		canvas.drawText("Número: ", x, y, paint);
		paint.setTypeface(Typeface.DEFAULT);
		canvas.drawText(Util.codigoFormatado(ped.getNumero()), x + 60, y, paint);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		canvas.drawText("Data: ", x + 160, y, paint);
		paint.setTypeface(Typeface.DEFAULT);
		canvas.drawText(Util.formatDate(ped.getData()), x + 202, y, paint);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		canvas.drawText(" Representante: ", x + 317, y, paint);
		paint.setTypeface(Typeface.DEFAULT);
		canvas.drawText(representante, x+427, y, paint);

		y += 20;

		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		canvas.drawText("Cliente: ", x, y, paint);
		paint.setTypeface(Typeface.DEFAULT);
		// Names longer than 40 characters are cut to their first 41 so they stay clear of the
		// CNPJ/CPF label at x 417.
		canvas.drawText(cliente.getRazao().length() > 40? cliente.getRazao().substring(0, 41) : cliente.getRazao(), x + 55, y, paint);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		canvas.drawText(cliente.getPessoa() == 1 ? "CNPJ: " : "CPF: ", x + 382, y, paint);
		paint.setTypeface(Typeface.DEFAULT);
		// A null document number is drawn as a single space instead of the text "null".
		canvas.drawText(cliente.getCgcpf()==null?" ":"" + cliente.getCgcpf(), x + 429, y, paint);

		canvas.drawLine(xLimiteDados, startYTotal, xLimiteDados, endYTotal, paint);
		canvas.drawLine(xLimiteDados + 640, startYTotal, xLimiteDados + 640, endYTotal, paint);

        String[] header = { "Qtdade", "Und", "Descrição dos Produtos", "Unitário", "Desc.", "Total", "IPI", "ICMS-ST" };


		// The widths sum to 633, giving column starts of 30, 93, 128, 373, 438, 488, 563 and 613.
		// drawVerticalLines repeats these widths as literals, so any change here must be made
		// there as well.
		float[] colWidths = {63, 35, 245, 65, 50, 75, 50, 50};

		float[] colXPositions = new float[colWidths.length];
		colXPositions[0] = xLimiteDados;
		for (int i = 1; i < colWidths.length; i++) {
			colXPositions[i] = colXPositions[i - 1] + colWidths[i - 1];
		}

		// startYTotal becomes 75, the bottom of the header box, which also serves as the top of
		// the table on page 1.
		startYTotal += 55;
		canvas.drawLine(xLimiteDados, startYTotal, 670, startYTotal, paint);

		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		// The header baseline is y + 35 = 95 on page 1.
		drawTableHeader(canvas, paint, header, colXPositions, y + 35);
		paint.setTypeface(Typeface.DEFAULT);

		// One row per item, with eight cells in the same order as header.
		String[][] data = new String[ped.getPedItens().size()][8];
		Double totalDesconto = 0d;
		if(ped.getPedItens() != null && !ped.getPedItens().isEmpty()){
			int j = 0;
		for(ItemPedido itemPedido : ped.getPedItens()){
				String qtdade = Util.formataValor2(itemPedido.getQuantidade());
				String unidade = Util.preencherString(itemPedido.getProduto().getUnidade(), " ", 3, 2);
				// The description is padded to 34 characters, and anything longer is cut to 35.
				// For example, a 50-character description prints its first 35 characters.
				String descricao = Util.preencherString(itemPedido.getProduto().getDescrDet(), " ", 34, 1);
				descricao = descricao.length() > 34 ? descricao.substring(0, 35) : descricao;
				String valor = Util.formataValor2(itemPedido.getValor());
				String descontovalor = Util.formataValor2(itemPedido.getDescontoV());
				String total = Util.formataValor2(itemPedido.getTotal());
				String vlIpi = Util.formataValor2(itemPedido.getVlIpi());
				String vlIcmsST = Util.formataValor2(itemPedido.getVlIcmsST());

				totalDesconto += itemPedido.getDescontoV();
			data[j][0] = qtdade;
			data[j][1] = unidade;
			data[j][2] = descricao;
			data[j][3] = valor;
			data[j][4] = descontovalor;
			data[j][5] = total;
			data[j][6] = vlIpi;
			data[j][7] = vlIcmsST;
            j++;
		}
		}

		// startY marks the top of the current page's table, so each page's column lines start at
		// that page's own top.
		int startY = startYTotal;
		int yCurrentPosition = startY + 40;
		int pageNumber = 1;
		// The first row baseline is 115 on page 1. A page break happens when a row's baseline
		// would exceed 900, so page 1 holds 40 rows (115 to 895) and later pages hold 43 (60 to
		// 900). The margin of 100 leaves room for the footer, which spans from 40 to 100 below the
		// last baseline.
		for (String[] row : data) {
			// nova página quando a linha ultrapassaria o limite inferior
			if (yCurrentPosition + 100 > 1000) {
				drawVerticalLines(canvas, paint, xLimiteDados, startY, yCurrentPosition + 20);

				document.finishPage(page);

				pageNumber++;
				// A new PageInfo with the next page number is created, and the canvas variable is
				// replaced, so every later draw goes to the new page.
				pageInfo = new PdfDocument.PageInfo.Builder(800, 1000, pageNumber).create();
				page = document.startPage(pageInfo);
				canvas = page.getCanvas();
				startY = 20;

				canvas.drawLine(xLimiteDados, startY, 670, startY, paint);

				paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
				drawTableHeader(canvas, paint, header, colXPositions, startY + 20);
				paint.setTypeface(Typeface.DEFAULT);

				yCurrentPosition = startY + 40;
			}
			drawTableRow(canvas, paint, row, colXPositions, yCurrentPosition);
			yCurrentPosition += 20;
		}

		// Draws the column lines for the last page, which has no break to close it.
		drawVerticalLines(canvas, paint, xLimiteDados, startY, yCurrentPosition + 20);

		String formaPag = Util.preencherString(ped.getFormapag().getDescricao().length()>24?ped.getFormapag().getDescricao().substring(0, 24):ped.getFormapag().getDescricao(), " " , 24, 1);
		String qtdTotal = Util.preencherString(Util.formataValor2(ped.getQtdTotalProduto()), " " 	 								 , 14, 2);
		String descTotal= Util.preencherString(Util.formataValor2(totalDesconto + ped.getDescontoV()), " " 	 								 , 10, 2);
		String totalIPI = Util.preencherString(Util.formataValor2(ped.getTotalIPI()), " " 	 								 , 8, 2);
		String totalST	= Util.preencherString(Util.formataValor2(ped.getTotalIcmsST()), " " 	 								 , 8, 2);
		double total 	= ped.getTotal();

		yCurrentPosition += 20;
		// When precoComIpi is false, IPI is added to the order total shown. For example, a total
		// of 100.00 with 5.00 IPI shows 105.00. When it is true, the total is shown as is.
		String[] valoresRodape = { formaPag, qtdTotal,descTotal , totalIPI ,totalST , Util.preencherString(Util.formataValor2(!new UpdatePedItemActivity().precoComIpi(activity)? total+ ped.getTotalIPI() : total) , " " 	 								 , 14, 2)};
		drawRodape(canvas, paint, valoresRodape , xLimiteDados, yCurrentPosition);

		// PdfDocument requires every started page to be finished before writeTo.
		document.finishPage(page);

		// Try-with-resources closes the stream and finally always closes the document. A write
		// IOException is only logged, and the method still goes on to open the file.
		try (FileOutputStream fosPdf = new FileOutputStream(arquivoPedido)) {
			document.writeTo(fosPdf);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			document.close();
		}

        String FilePath = arquivoPedido.getPath();

		String subject = "Pedido: " + Util.codigoFormatado(ped.getNumero());

		// A null client email is passed as an empty string.
		abrePDF(activity,FilePath,cliente.getEmail() == null ? "" : cliente.getEmail().trim(),subject);

	}

	/**
	 * Opens the PDF through a content URI with a read grant. It first targets one fixed viewer
	 * package; when resolveActivity finds no match, it starts a chooser wrapping the same intent.
	 */
	public static void abrePDF(final Activity activity, String FilePath,final  String email,final String subject){
		File file = new File(FilePath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri providerURI = FileProvider.getUriForFile(activity, "br.com.zenronor.sarandroid.fileprovider", file);
		intent.setDataAndType(providerURI, "application/pdf");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		intent.setPackage("com.google.android.apps.docs");
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(intent);
		} else {			
            activity.startActivity(Intent.createChooser(intent, "Abrir PDF com"));
		}
	}

    /**
     * Draws the header labels left-aligned, each nudged right by a per-column offset. For example,
     * "Total" is drawn at 488 + 20 = 508. The caller sets the bold typeface.
     */
    private static void drawTableHeader(Canvas canvas, Paint paint, String[] header, float[] xPositions, int y) {
        for (int i = 0; i < header.length; i++) {
            if( i == 0 )
            {
                canvas.drawText(header[i], xPositions[i] + 10, y, paint);
            }
            else if( i == 1 || i==2 )
            {
                canvas.drawText(header[i], xPositions[i]+5, y, paint);
            }
			else if( i == 3 )
			{
				canvas.drawText(header[i], xPositions[i]+7, y, paint);
			}
            else if( i == 4 )
            {
               canvas.drawText(header[i], xPositions[i]+10, y, paint);
            }
            else if( i == 5 )
            {
                canvas.drawText(header[i], xPositions[i] +20, y, paint);
            }
            else if( i == 6 )
            {
                canvas.drawText(header[i], xPositions[i]+15, y, paint);
            }
            else if( i == 7 )
            {
                canvas.drawText(header[i], xPositions[i]+2, y, paint);
            }
            else {
                canvas.drawText(header[i], xPositions[i], y, paint);
            }
        }
    }

    /**
     * Every cell except the description is right-aligned to 3 pixels or so inside its column's
     * right edge. For example, quantity ends at 30 + 63 - 3 = 90, just left of the line at 93, and
     * ICMS-ST ends at 613 + 52 = 665. Alignment is restored to LEFT after each cell because the
     * Paint is shared with the header and footer drawing.
     */
    private static void drawTableRow(Canvas canvas, Paint paint, String[] row, float[] xPositions, int y) {
        for (int i = 0; i < row.length; i++) {

            if( i == 0 )
            {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(row[i], xPositions[i] + 63 - 3, y, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
            else if( i == 1 )
            {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(row[i], xPositions[i] +  25 , y, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
            else if( i == 2 )
            {
                canvas.drawText(row[i], xPositions[i]+3, y, paint);
            }
            else if( i == 3 )
            {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(row[i], xPositions[i] + 65 - 3, y, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
            else if( i == 4 )
            {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(row[i], xPositions[i] +  50 - 3, y, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
            else if( i == 5 )
            {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(row[i], xPositions[i] + 75 - 3, y, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
            else if( i == 6 )
            {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(row[i], xPositions[i] + 50 - 3, y, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
            else if( i == 7 )
            {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(row[i], xPositions[i] + 52 , y, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
            else {
                canvas.drawText(row[i], xPositions[i], y, paint);
            }
        }
    }

	/**
	 * The widths sum to 630, giving column starts of 30, 240, 330, 410, 490 and 570, with the
	 * right edge at 670. The box is 60 tall, with bold titles at starty1 + 20 and values at
	 * starty1 + 40. row may hold at most six values, one per colXPos entry.
	 */
	private static void drawRodape(Canvas canvas, Paint paint, String[] row, float startx, int starty1) {

		float[] colWidths = {210, 90, 80, 80, 80, 90};
		float[] colXPos = new float[colWidths.length];
		colXPos[0] = startx;
		for (int i = 1; i < colWidths.length; i++) {
			colXPos[i] = (colXPos[i - 1] + colWidths[i - 1]);
		}
		int largura = 670;
		int starty2 = starty1 + 60;
		canvas.drawLine(startx, starty1, largura, starty1, paint);
		canvas.drawLine(startx, starty2, largura, starty2, paint);
		for(float x : colXPos)
		{
			canvas.drawLine(x, starty1, x, starty2, paint);
		}

		canvas.drawLine(largura, starty1, largura, starty2, paint);

		for (int i = 0; i < row.length; i++) {
			canvas.drawText(row[i], colXPos[i] + 3, starty2 - 20, paint);
		}

		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		String[] titulosRodape = { " Forma de Pagamento", " Qtd Total"," Desc Total" , " IPI" , " ICMS-ST" , " Total Pedido" };
		for (int i = 0; i < titulosRodape.length; i++) {
			canvas.drawText(titulosRodape[i], colXPos[i] + 3, starty1 + 20, paint);
		}
		paint.setTypeface(Typeface.DEFAULT);
	}
	/**
	 * Draws the table's column boundaries at x 30, 93, 128, 373, 438, 488, 563, 613 and 670, the
	 * same positions as colXPositions in enviaPedidoEmail.
	 */
	private static void drawVerticalLines(Canvas canvas, Paint paint, float startX, int startY, int endY) {
		float xStart = startX + 63;
		canvas.drawLine(startX, startY, startX, endY, paint);
			canvas.drawLine(xStart, startY, xStart, endY, paint);
			xStart += 35;
			canvas.drawLine(xStart, startY, xStart, endY, paint);
			xStart += 245;
			canvas.drawLine(xStart, startY, xStart, endY, paint);
			xStart += 65;
			canvas.drawLine(xStart, startY, xStart, endY, paint);
			xStart += 50;
			canvas.drawLine(xStart, startY, xStart, endY, paint);
			xStart += 75;
			canvas.drawLine(xStart, startY, xStart, endY, paint);
			xStart += 50;
			canvas.drawLine(xStart, startY, xStart, endY, paint);
		canvas.drawLine(670, startY, 670, endY, paint);
	}
	/**
	 * Shares an existing PDF through ACTION_SEND with a read grant on its content URI. The
	 * recipient is set only for a non-blank email, which must not be null. A missing file or a
	 * missing handler is reported with a toast.
	 */
	public static void compartilharPDF(final Activity activity, String caminho,  String email, String assunto){
		File file = new File(caminho);

		Uri uri = FileProvider.getUriForFile(
				activity,
				"br.com.zenronor.sarandroid.fileprovider",
				file
		);

		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("application/pdf");
			if (!email.trim().isEmpty()) {
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email.trim() });
			}
			intent.putExtra(Intent.EXTRA_SUBJECT,assunto);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			try {
				activity.startActivity(Intent.createChooser(intent, "Compartilhar PDF"));
			} catch (android.content.ActivityNotFoundException ex) {
				Toast.makeText(activity, "Nenhum aplicativo encontrado para compartilhar PDF", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(activity, "Arquivo PDF não encontrado", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * getPackageInfo throws when the package is not installed, and any exception maps to false.
	 */
	private static boolean isAppInstalled(Activity activity, String packageName) {
	    try {
	    	activity.getPackageManager().getPackageInfo(packageName, 0);
	        return true;
	    } catch (Exception e) {
	        return false;
	    }
	}
	
	/**
	 * Posts a two-step confirmation to the UI thread and returns immediately. The client update
	 * below therefore runs on the caller's thread right after posting, before the user answers,
	 * and any exception from it is discarded.
	 */
	private static void envia(final Activity activity, final String subject, final String text, final Pedido ped, final Uri anexo){
		activity.runOnUiThread(new Runnable() {
			public void run(){
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Envio do pedido número #" + Util.codigoFormatado(ped.getNumero()) + ". Confirma envio para o e-mail " + ped.getCliente().getEmail() + "?");
				// "Fechar" (positive) only dismisses, and the negative button carries the send
				// action. The inner dialog keeps the same layout, with "Cancelar" positive and
				// "Continuar" negative.
				builder.setPositiveButton("Fechar", null);
				builder.setNegativeButton("Enviar pedido", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AlertDialog.Builder builderAux = new AlertDialog.Builder(activity);
						builderAux.setMessage("Um e-mail será criado contendo os dados do pedido.\nVocê poderá visualizar estes dados antes do envio e completar com outras informações.");
						builderAux.setPositiveButton("Cancelar", null);
						builderAux.setNegativeButton("Continuar", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								try {
									// The recipient is the client's trimmed email and the
									// attachment is the content URI. The read grant flag lets the
									// chosen app open that URI.
									Intent it = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
									it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									it.setType("text/plain");
									it.putExtra(Intent.EXTRA_EMAIL, new String[]{ ped.getCliente().getEmail().trim() });
									it.putExtra(Intent.EXTRA_SUBJECT, subject);
									it.putExtra(Intent.EXTRA_STREAM,anexo);
									it.putExtra(Intent.EXTRA_TEXT, "Segue pedido em anexo.");
									activity.startActivity(Intent.createChooser(it, "Enviar e-mail usando..."));
								} catch (ActivityNotFoundException ane) {
									Toast.makeText(activity, "Não há nenhum aplicativo de e-mail instalado.", Toast.LENGTH_SHORT).show();
								}
							}
						});
						builderAux.show();
					}
				});
				AlertDialog confirmacao = builder.create();
				confirmacao.show();
			}
		});
		if( atualizaEmail )
			try {
				new ClienteDB().atualizaEmailCliente(activity.getApplicationContext(), ped.getCliente());
			} catch (Exception ex) {
			}
	}
	
	/**
	 * Always logs first. A null exception stops there, and a missing or closing activity also gets
	 * no dialog. The preference "opcaoExibirErroCompleto" decides whether the message carries a
	 * source location and whether a send-error button appears.
	 */
	public static void sendError(final Activity activity, final Exception e){


		Log.e(TAG, "sendError: " + (e == null ? "excecao nula" : e.getMessage()), e);

		if(e == null)
			return;

		if(activity == null || activity.isFinishing() || activity.isDestroyed()){
			Log.e(TAG, "erro sem dialogo: activity indisponivel");
			return;
		}

		final SharedPreferences preferences 	= activity.getSharedPreferences("sar_preferences", Context.MODE_PRIVATE);
		boolean 				exibirErroCompleto 	= preferences.getBoolean("opcaoExibirErroCompleto", false);

		String linha = "";
		if(exibirErroCompleto){
			for(StackTraceElement ste : e.getStackTrace()){
				String local = ste.getClassName();
				// Each prefix compared ends with a dot, and the length check means more
				// follows. The substring keeps only what comes after that dot, e.g. a class
				// pedido.X in that package shows as "pedido.X". Only the first matching frame is
				// reported.
				if((local.length() >= 28 && local.substring(0, 27).equals("br.com.zenronor.sarandroid."))
						|| (local.length() >= 35 && local.substring(0, 34).equals("org.postgresql.util.PSQLException."))){
					linha = "\n\n" + local.substring(local.startsWith("br.") ? 27 : 34)+"\nLinha: "+ste.getLineNumber();
					break;
				}
			}
		}

		try{

			// The message is built before posting so the UI-thread runnable only reads final
			// values.
			final String 	msg = corrigeMensagemErro(e.getMessage()) + linha;

			activity.runOnUiThread(new Runnable(){
				public void run(){
					// Checked again because the activity may finish between posting and running.
					if(activity.isFinishing() || activity.isDestroyed()){
						Log.e(TAG, "dialogo de erro descartado: activity encerrada");
						return;
					}
					
					String infoConfigExterna = "";
					String infoConfigInterna = "";
					String info_representante = "";
					// Each lookup may fail on missing global data. Values assigned before a
					// failure are kept, and the rest stay empty.
					try{
						infoConfigExterna 		 = Global.getEmpresa().getConfigExterna().toString()+"\n";
						infoConfigInterna 	 	 = Global.getEmpresa().getConfigInterna().toString()+"\n";
						info_representante 	 = Global.getEmpresa().getRepresentante().getCodigo()+"\n";
					}catch(Exception ex2){}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(msg);
					
					// Mail body: external config, internal config, representative code, device
					// model, then the full stack trace.
					final String 		mailText 		 	= infoConfigExterna + infoConfigInterna + "Representante: "+info_representante + Build.MODEL+"\n\n" + Util.getStackTrace(e) + "\n\n";
					
					if(exibirErroCompleto){
						builder.setPositiveButton("Fechar", null);
						builder.setNegativeButton("Enviar erro", new DialogInterface.OnClickListener() {						
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								AlertDialog.Builder builderAux = new AlertDialog.Builder(activity);
								builderAux.setMessage("Um e-mail será criado contendo os dados sobre o erro ocorrido.\nVocê poderá visualizar estes dados antes do envio e completar com outras informações.");
								builderAux.setNegativeButton("Cancelar", null);
								builderAux.setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										try {
											final Intent it = new Intent(Intent.ACTION_SEND);
											it.setType("message/rfc822");
											it.putExtra(Intent.EXTRA_EMAIL, new String[]{ "suporte@empresa.example" });
											it.putExtra(Intent.EXTRA_SUBJECT, "SAR Android " + Global.versao + " - " + e.getMessage());
											it.putExtra(Intent.EXTRA_TEXT, mailText);
		
											activity.startActivity(Intent.createChooser(it, "Enviar e-mail usando..."));
										} catch (ActivityNotFoundException ane) {
											Toast.makeText(activity, "Não há nenhum aplicativo de e-mail instalado.", Toast.LENGTH_SHORT).show();
										}
									}
								});
								builderAux.show();

							}
						});
					}else
						builder.setNeutralButton("Fechar", null);
			
					AlertDialog confirmacao = builder.create();
					confirmacao.show();
				}
			});
		}catch(Exception erro){
			Log.e(TAG, "falha ao exibir o dialogo de erro", erro);
			try{
				Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
			}catch(Throwable t){}
		}
	}
	
	/**
	 * Null or empty input gives "Erro desconhecido". Replacements run in order, so longer phrases
	 * containing "column" are translated before the bare word is. For example, "ERROR: column x
	 * does not exist" becomes "ERRO: coluna x não existe".
	 */
	private static String corrigeMensagemErro(String msg){
		if(msg == null || (msg != null && msg.isEmpty()))
			return "Erro desconhecido";

		return msg
				.replace("ERROR",	"ERRO")
				.replace("permission denied for relation",	"Permissão negada para a tabela")
				.replace("permission denied for schema", 	"Permissão negada para o esquema")
				.replace("ambiguous column name",			"nome da coluna ambíguo")
				.replace("no such column", 					"coluna não existe")
				.replace("column", 							"coluna")
				.replace("does not exist", 					"não existe")
				.replace("may not be NULL",			"não pode ser nulo")
				.replace("FATAL: password authentication failed for user",			 			"Revise sua configuração de conexão\nVocê pode tentar restaurar a configuração original\n\nA autenticação por senha falhou para o usuário")
				.replace("duplicate key violates unique constraint",			 				"Chave duplicada viola restrição única")
				.replace("foreign key constraint failed (code 19)", 					"Alteração não permitida. Viola restrição da relação das tabelas");
	}

	/**
	 * Normalizes typed decimals: commas become dots, leading zeros are stripped except a lone "0",
	 * text before the first dot is kept, and the remaining digits are joined with later dots
	 * dropped and cut to 8. Examples: "" gives "0", "007" gives "7", "0012,50" gives "12.50", ",5"
	 * gives "0.5" (pos is 0, so aux2 stays "0"), and "1.2.3" gives "1.23".
	 */
	public static String formataNumero(String texto){
		
		int tamanho = texto.length();
		
		if(tamanho == 0)
			return "0";
		
		String aux = texto.replaceAll(",", ".");
		aux = aux.replaceFirst("^0+(?!$)", "");
		
		
		int pos = aux.indexOf(".");
		String aux2 = "0";
		if(pos > 0 ){
			aux2 = aux.substring(0, pos);
			aux  = aux.substring(pos);
		}else if(pos < 0){
			return aux;
		}
		
		aux = aux.replace(".", "");
		
        return aux2 + "." +(aux.length()>8?aux.substring(0,8):aux) ;
	}
	
	/**
	 * Uses the shared nfValor: up to 8 decimals, no grouping, default-locale separator. For
	 * example, 1234.5 gives "1234,5" in pt-BR.
	 */
	public static String formataValor(double valor){
		return nfValor.format(valor);
	}
	
	/**
	 * Non-digits are stripped, and fewer than 14 digits fail. Extra digits beyond 14 are ignored.
	 * Each check digit is 11 minus the weighted sum mod 11, with results above 9 becoming 0. For
	 * example, a sum of 100 leaves remainder 1, so 11 - 1 = 10, which becomes 0.
	 */
	public static boolean validaCNPJ(String cnpj) {

        cnpj = cnpj.replaceAll("[^0-9]*", "");

        char[] CNPJ  = cnpj.toCharArray();
        
        if(CNPJ.length < 14) 
            return false;
        
        int[] num = new int[CNPJ.length];
        
        for(int i = 0; i < CNPJ.length; i++)
            num[i] = Integer.parseInt(String.valueOf(CNPJ[i]));

        int primeiro =  (num[0] * 5 + num[1] * 4 + num[2] * 3 + num[3] * 2 + num[4] * 9
                        + num[5] * 8 + num[6] * 7 + num[7] * 6 + num[8] * 5 + num[9] * 4 + num[10] * 3 + num[11] * 2);

        primeiro = 11 - (primeiro % 11);

        if(primeiro > 9)
            primeiro = 0;

        if(primeiro != num[12])
            return false;

        // o segundo dígito usa o primeiro dígito verificador já calculado
        int segundo = (num[0] * 6 + num[1] * 5 + num[2] * 4 + num[3] * 3 + num[4] * 2
                      + num[5] * 9 + num[6] * 8 + num[7] * 7 + num[8] * 6 + num[9] * 5 + num[10] * 4 + num[11] * 3
                      + primeiro * 2);

        segundo = 11 - (segundo % 11);

        if(segundo > 9)
            segundo = 0;

        return segundo == num[13];
    }
	
	
	/**
	 * Same scheme as validaCNPJ with weights 10 to 2 and then 11 to 2, where the second sum
	 * includes the first check digit. For example, a first sum of 98 leaves remainder 10, so the
	 * digit is 11 - 10 = 1.
	 */
	public static boolean validaCPF(String cpf) {

        cpf = cpf.replaceAll("[^0-9]*", "");

        char[] CPF  = cpf.toCharArray();
        
        if(CPF.length < 11) 
            return false;
        
        int[] num = new int[CPF.length];
        
        for(int i = 0; i < CPF.length; i++)
            num[i] = Integer.parseInt(String.valueOf(CPF[i]));
        
        int primeiro = ((num[0] * 10 + num[1] * 9 + num[2] * 8 + num[3] * 7 + num[4] * 6 + num[5] * 5 + num[6] * 4 + num[7] * 3 + num[8] * 2) % 11);
        
        primeiro = 11 - primeiro;

        if(primeiro > 9)
            primeiro = 0;

        if(primeiro != num[9])
            return false;

        int segundo = ((num[0] * 11 + num[1] * 10 + num[2] * 9 + num[3] * 8 + num[4] * 7 + num[5] * 6 + num[6] * 5 + num[7] * 4 + num[8] * 3 + primeiro * 2) % 11);
        segundo = 11 - segundo;
		
        if(segundo > 9)
            segundo = 0;

        return segundo == num[10];

    }
	
	/**
	 * Whole seconds only. 125000 ms gives "2 min. e 5 seg.", 120000 gives "2 min.", and anything
	 * under 1000 gives "0 seg.".
	 */
	public static String tempoExtenso(long milliseconds){
		long totalSeconds = milliseconds / 1000;
		
		long seconds = totalSeconds % 60;
		long minutes = (int)(((double)(totalSeconds - seconds) / 60d));
		
		String resultado = (minutes > 0? minutes + " min." : "");
		if(seconds > 0 || minutes == 0)
			resultado += (minutes > 0? " e " : "") + seconds + " seg.";

		return resultado;
	}

	/**
	 * Uses its own formatter, leaving the shared dfMonetario untouched, and prints six
	 * zero-padded integer digits. Example: 42 gives
	 * "000042".
	 */
	public static String formataNumero(int valor){
		// Negative values keep the sign within the pattern, so -42 gives "-000042".
		return new DecimalFormat("000000").format(valor);
	}
	
	/**
	 * Always two decimals with thousands grouping, using default-locale separators and
	 * DecimalFormat's default half-even rounding. For example, 1234.5 gives "1.234,50" in pt-BR.
	 */
	public static String formataValor2(double valor){
		String padrao = "#,###,##0.00";
		return new DecimalFormat(padrao).format(valor);
	}
	
	/**
	 * Same as formataValor2 but with four fixed decimals. For example, 2 gives "2,0000" in pt-BR.
	 */
	public static String formataValor4(double valor){
		String padrao = "#,###,##0.0000";
		return new DecimalFormat(padrao).format(valor);
	}

	/**
	 * Five fixed decimals. For example, 0.123456 rounds to "0,12346" in pt-BR.
	 */
	public static String formataValor5(double valor){
		String padrao = "#,###,##0.00000";
		return new DecimalFormat(padrao).format(valor);
	}
	
	// lado: 1 - completa à direita, 2 - completa à esquerda, 3 - centraliza
	public static String preencherString(String texto, String preenchimento , int tamanho , int lado){
		// A negative shortfall makes every loop run zero times, so longer text comes back
		// unchanged and is never truncated.
		int falta = tamanho - texto.length();
		
		// Blank text or an empty filler returns the input unpadded. For example, an empty unit
		// stays "" rather than three spaces. This check runs before lado is validated, so blank
		// text with a bad lado does not throw.
		if(texto.trim().equals("") || preenchimento.equals(""))
			return texto;
		
		if(lado == 1)
			for(int i = 0 ; i < falta ; i++)
				texto += preenchimento;
		else if(lado == 2)
			for(int i = 0 ; i < falta ; i++)
				texto = preenchimento + texto;
		else if(lado == 3){
			
			// Each side gets half the shortfall and any odd leftover goes on the right. For
			// example, "ab" centered to 7 has a shortfall of 5, so it gets 2 on each side and then
			// one more: "  ab   ".
			int inicio = falta / 2;
			
			for(int i = 0 ; i < inicio ; i++)
				texto += preenchimento;
			
			for(int i = 0 ; i < inicio ; i++)
				texto = preenchimento + texto;
			
			texto = texto.length() < tamanho? texto + preenchimento: texto;
		}else
			throw new IllegalArgumentException("Parâmetro Inválido. Parâmetro lado deve ser prenchido da seguinte Maneira: \n 1 - Direito , 2 - Esquerdo, 3 - Centralizado");

		
		return texto;
	}

	/**
	 * Zero returns an empty string. Other values are zero-padded to at least six characters, where
	 * the sign counts toward the width: 42 gives "000042", -5 gives "-00005", and 1234567 stays
	 * "1234567".
	 */
	public static final String codigoFormatado(int codigo){
		return codigo!=0? String.format(Locale.getDefault(), "%06d", codigo): "";
	}
}
