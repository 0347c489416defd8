/*
 * Keeps the local product photos in step with a photo list read through the PostgreSQL connection
 * and image files held on an FTP server. execute creates the local photo folder, loads the current
 * company's FTP settings from the local database, logs in and enters the fixed remote folder. It
 * then deletes local photos that are missing from the remote list, and downloads photos that are
 * new or whose MD5 differs, recording each in SQLite. Progress and totals go to the caller through
 * postUserFeedback. The constructor must run before execute because it sets the static folder path
 * that every file operation uses.
 */
package br.com.zenronor.sarandroid.fotos;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.comunicacao.ComunicaCallback;
import br.com.zenronor.sarandroid.database.ConfigFtpBD;
import br.com.zenronor.sarandroid.database.DatabaseHelper;
import br.com.zenronor.sarandroid.database.FotosBD;
import br.com.zenronor.sarandroid.postgres.ProdutoFotosPGSQL;
import br.com.zenronor.sarandroid.vo.ConfigFTP;
import br.com.zenronor.sarandroid.vo.Fotos;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamException;

public class AtualizaFotos
{
	private ComunicaCallback parent;
	private Connection conn;
	private String remotePath;

	/**
	 * Static, so every instance shares it; each constructor call overwrites it with the app's
	 * files directory plus "SAR Plus".
	 */
	private static String PATH;

	/**
	 * These static FTP settings are filled by initialize from the stored ConfigFTP on every
	 * execute call, and only execute reads them.
	 */
	private static String FTP_SERVER;
	private static String FTP_USER;
	private static String FTP_PASSWORD;
	private static int FTP_PORTA;

	private static final String ERROR = "Não foi possível conectar ao servidor FTP. ";

	public AtualizaFotos(ComunicaCallback parent, Connection conn)
	{
		this.parent = parent;
		this.conn = conn;

		initializeDiretorio();
	}

	public void execute() throws Exception
	{
		parent.postUserFeedback("Criando diretório necessário para download", false, true);
		try
		{
			createDiretorio();

		} catch (IOException e)
		{
			throw new IOException("Não foi possível criar pasta do sistema para download de imagens. Favor, entrar em contato com o suporte técnico. Detalhes: " + e.getLocalizedMessage());
		}

		ConfigFtpBD configFtpBD = new ConfigFtpBD();

		parent.postUserFeedback("Carregando configuração do servidor FTP.", false, true);
		ConfigFTP config = configFtpBD.select(parent.getApplicationContext(), Global.getEmpresa().getId());
		if (config == null) throw new Exception("Sem configuração FTP disponível. Favor, incluir nas configurações da empresa.");

		parent.postUserFeedback("Iniciando parâmetros da aplicação.", false, true);
		initialize(config);

		FTPClient ftp = new FTPClient();

		try
		{
			// 30000 ms, so a read on the data connection that waits more than 30 seconds fails
			// with a socket timeout.
			ftp.setDataTimeout(30000);

			parent.postUserFeedback("Conectando ao servidor FTP...", false, true);
			ftp.connect(FTP_SERVER, FTP_PORTA);

			parent.postUserFeedback("Autenticando usuário...", false, true);
			if (ftp.login(FTP_USER, FTP_PASSWORD))
			{
				// A successful login is confirmed a second time by checking that the last reply
				// code is a 2xx completion.
				if (FTPReply.isPositiveCompletion(ftp.getReplyCode()))
				{
					setRemotePath("/fotosSAR/");

					// The downloads below pass bare file names, so they resolve inside this remote
					// folder.
					if (ftp.changeWorkingDirectory(getRemotePath()))
					{
						// Passive mode makes the client open the data connection, and binary type
						// keeps the JPEG bytes unaltered in transfer.
						ftp.enterLocalPassiveMode();
						ftp.setFileType(FTP.BINARY_FILE_TYPE);

						ProdutoFotosPGSQL produtoFotosPGSQL = new ProdutoFotosPGSQL(conn);
						FotosBD fotosBD = new FotosBD();
						List<Fotos> listFotosRemotas = produtoFotosPGSQL.selectAll();
						List<Fotos> listFotosLocais = fotosBD.selectAll(parent.getApplicationContext());
                        // Index 0 counts inserted photos, 1 updated photos and 2 photos whose MD5
                        // already matched; only the first two are reported.
                        int countGroup[] = {0, 0, 0};

                        if (listFotosLocais != null && !listFotosLocais.isEmpty())
                        {
							// This relies on Fotos.equals to match local records against remote
							// ones, so what remains are local photos with no remote match. For
							// example, if the remote list is empty, every local photo is deleted.
							listFotosLocais.removeAll(listFotosRemotas);
							removeFotos(listFotosLocais, fotosBD);
						}

						// With no remote photos the counters stay at zero and the FTP server is
						// not read.
						if (!listFotosRemotas.isEmpty()) countGroup = atualiza(listFotosRemotas, fotosBD, ftp);

						parent.postUserFeedback("Fotos inseridas: " + countGroup[0] + ". Fotos atualizadas : " + countGroup[1], false, false);

					} else throw new Exception("Não foi possível entrar ou localizar o diretório '" + getRemotePath() + "'. Entre em contato com o suporte técnico.");

				} else
				{
					ftp.disconnect();
					throw new Exception("Não foi possível obter reposta do servidor FTP. Tente novamente.");
				}

			} else
			{
				ftp.logout();
				throw new Exception("Não foi possível autenticar usuário. Favor, revise as configurações.");
			}

		} catch (SocketException e)
		{
			if (parent instanceof Activity) Util.sendError((Activity) parent, e);
			throw new SocketException(ERROR + "Tempo limite excedido. Datelhe: " + e.getLocalizedMessage());

		} catch (UnknownHostException e)
		{
			if (parent instanceof Activity) Util.sendError((Activity) parent, e);
			throw new UnknownHostException("Servidor " + FTP_SERVER + " não encontrado. Favor, revise as configurações. Datelhe: " + e.getLocalizedMessage());

		} catch (FTPConnectionClosedException e)
		{
			throw new FTPConnectionClosedException("O servidor FTP fechou a conexão de forma inesperada. Tente novamente em instantes. " +
					"Persistindo o erro, ente em contato com o suporte técnico. Detalhe: " + e.getLocalizedMessage());

		} catch (IOException e)
		{
			if (parent instanceof Activity) Util.sendError((Activity) parent, e);
			throw new IOException("Erro ao requisitar operação de I/O. Detalhe: " + e.getLocalizedMessage());

		} catch (Exception e)
		{
			if (parent instanceof Activity) Util.sendError((Activity) parent, e);
			throw new IOException("Erro desconhecido. Detalhe: " + e.getMessage());

		} finally
		{
			// This runs on every path, including after the explicit disconnect in the reply-code
			// branch.
			ftp.disconnect();
		}
	}

	/**
	 * Verifica diretório e cria se não existir
	 * @return boolean True se houve sucesso em criar diretório ou se idiretório já existe, false caso contrário
	 * @throws IOException
	 */
	private boolean createDiretorio() throws IOException
	{
		File directory = new File(PATH);
		if (!directory.exists())
		{
			// mkdir creates only the last level, which works because the app files directory it
			// sits in already exists.
			return directory.mkdir();

		} else return true;
	}

	private void initialize(ConfigFTP c)
	{
		FTP_SERVER = c.getServidorFTP();
		FTP_USER = c.getUsuarioFTP();
		FTP_PORTA = c.getPortaFTP();
		FTP_PASSWORD = c.getPasswordFTP();
	}

	private void initializeDiretorio()
	{
		PATH = new File(parent.getApplicationContext().getFilesDir(), "SAR Plus").getAbsolutePath();
	}

	private boolean downloadArquivo(FTPClient ftp, String arquivo) throws FileNotFoundException, CopyStreamException, IOException
	{
		File destination = new File(PATH + File.separator + arquivo);
		// An earlier copy is removed so the download writes a fresh file instead of reusing a
		// stale one.
		if (destination.exists()) destination.delete();
		FileOutputStream output = new FileOutputStream(destination);
		boolean result;
		try
		{
			// The result is false when the server refuses the transfer; the file created above
			// stays on disk, but the caller then skips its database write.
			result = ftp.retrieveFile(arquivo, output);
		} finally
		{
			output.close();
		}

		return result;
	}

	private void removeFotos(List<Fotos> lista, FotosBD fotosBD) throws Exception
	{
		DatabaseHelper dbHelper = new DatabaseHelper(parent.getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		DecimalFormat nf = new DecimalFormat("000000");
		DecimalFormat nf1 = new DecimalFormat("00");
		int countFotos = 0;

		// Deletions run outside a transaction, so each record removed before a failure stays
		// removed.
		parent.postUserFeedback("Excluindos fotos inativas: 0/" + lista.size(), false, true);

		try
		{
		for (Fotos f : lista)
		{
			fotosBD.delete(db, f);
			// The name is built the same way as in atualiza: product id 42 with order 3 gives
			// "p000042_03.jpg". An id above 999999 simply prints more digits.
			String filename = "p"+nf.format(f.getIdProduto())+"_"+nf1.format(f.getOrdem())+".jpg";
			File fotoExcluir = new File(PATH+File.separator+filename);
			// The file is removed only after its record is deleted; a file that is already missing
			// is skipped without error.
			if (fotoExcluir.exists()) fotoExcluir.delete();

			parent.postUserFeedback("Excluindos fotos inativas: " + (++countFotos), true, false);
		}
		} finally
		{
			dbHelper.close();
			db.close();
		}
	}

	private int[] atualiza(List<Fotos> listFotos, FotosBD fotosBD, FTPClient ftp) throws Exception
	{
		DatabaseHelper dbHelper = new DatabaseHelper(parent.getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		DecimalFormat nf = new DecimalFormat("000000");
		DecimalFormat nf1 = new DecimalFormat("00");
		int countFotos = 0;
		int countGroup[] = {0, 0, 0};

		parent.postUserFeedback("Atualizando fotos: 0/" + listFotos.size(), false, true);

		try
		{
			// All inserts and updates share one transaction, so any exception in the loop rolls
			// every record back, while the files already downloaded stay on disk.
			db.beginTransaction();

			for (Fotos f : listFotos)
			{
				// The local record is looked up by product id and order inside the open
				// transaction, so it sees rows written earlier in this loop.
				Fotos fotoLocal = fotosBD.select(parent.getApplicationContext(), db, f.getIdProduto(), f.getOrdem());
				String filename = "p" + nf.format(f.getIdProduto()) + "_" + nf1.format(f.getOrdem()) + ".jpg";

				if (fotoLocal == null)
				{
					if (downloadArquivo(ftp, filename))
					{
						fotosBD.insert(f, db);
						countGroup[0]++;
					}


				} else
				{
					// A changed MD5 triggers a new download and an update. A matching MD5 skips
					// the download and only counts the photo as unchanged.
					if (!f.getMd5().equals(fotoLocal.getMd5()))
					{
						if (downloadArquivo(ftp, filename))
						{
							fotosBD.update(f, db);
							countGroup[1]++;
						}

					} else countGroup[2]++;
				}

				parent.postUserFeedback("Atualizando fotos: " + (++countFotos) + "/" + listFotos.size(), true, false);
			}

			// This is reached only when the whole loop finishes; otherwise endTransaction discards
			// the changes.
			db.setTransactionSuccessful();

		} catch (Exception e)
		{
			throw e;

		} finally
		{
			db.endTransaction();
			db.close();
			dbHelper.close();
		}

		return countGroup;
	}

	public String getRemotePath()
	{
		return remotePath;
	}

	public void setRemotePath(String remotePath)
	{
		this.remotePath = remotePath;
	}
}
