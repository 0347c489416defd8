/*
 * Lets the user search municipalities by state and name-prefix filters and, unless the static
 * apenasConsulta flag is set, return the tapped one to the calling activity. updateListAdapter
 * builds a SQL filter fragment and starts a ThreadBuscaMunicipio. That thread fills listView and
 * appends to listMunicipio, so both hold the same results in the same order. finish clears
 * apenasConsulta, so the flag lasts for a single opening of the screen.
 */
package br.com.zenronor.sarandroid.municipio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.GlobalActivity;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.vo.Municipio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BrowseMunicipio extends GlobalActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Static and public, so a caller sets it before opening the screen; while it is true, tapping
     * an item does nothing.
     */
    public static boolean apenasConsulta;

    LinearLayout layoutFiltro;
    EditText etNome;
    Spinner spEstado;
    Button btFiltro;
    ListView listView;
    ProgressBar progressBar;

    Thread th;
    InputMethodManager imm;

    List<Municipio> listMunicipio;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If the superclass already finished the activity during creation, no layout is set and
        // the view fields stay null.
        if (isFinishing()) return;
        setContentView(R.layout.activity_browse_municipio);

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        layoutFiltro = (LinearLayout) findViewById(R.id.layoutFiltroBrowseMunicipio);
        etNome = (EditText) findViewById(R.id.etNomeBrowseMunicipio);
        spEstado = (Spinner) findViewById(R.id.spEstadoBrowseMunicipio);
        btFiltro = (Button) findViewById(R.id.btFiltroBrowseMunicipio);
        listView = (ListView) findViewById(R.id.listBrowseMunicipio);
        progressBar = (ProgressBar) findViewById(R.id.pbBrowseMunicipio);

        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_model_generic, Arrays.asList(getResources().getStringArray(R.array.estados)));
        adapterSpinner.setDropDownViewResource(R.layout.simple_list_item_generic);
        spEstado.setAdapter(adapterSpinner);
        // Preselects the item at index 28 of the estados array, so the first search is already
        // filtered by that entry.
        spEstado.setSelection(28);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        btFiltro.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        // Runs each time the activity becomes visible, so the list is reloaded after returning
        // from another screen.
        updateListAdapter();
    }

    @Override
    public void finish()
    {
        super.finish();
        apenasConsulta = false;
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            // The position indexes listMunicipio, which matches the adapter order because the
            // search thread fills both from the same list.
            Municipio m = listMunicipio.get(position);

            if (!apenasConsulta)
            {
                Intent i = new Intent();
                i.putExtra("MUNICIPIO", m);
                setResult(RESULT_OK, i);
                finish();
            }

        } catch (Exception e)
        {
            Util.sendError(this, e);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == btFiltro)
        {
            // The button toggles between two states: the first press opens the filter panel and
            // shows "OK", and the second press runs the search, which hides the panel again.
            if (layoutFiltro.getVisibility() == View.GONE)
            {
                btFiltro.setText("OK");
                layoutFiltro.setVisibility(View.VISIBLE);

            } else
            {
                btFiltro.setText("Filtros");
                updateListAdapter();
            }
        }
    }

    public void updateListAdapter()
    {
        try
        {
            layoutFiltro.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            imm.hideSoftInputFromWindow(etNome.getWindowToken(), 0);
            // A new empty list is assigned before each search, so results from an older search are
            // never mixed into it.
            listMunicipio = new ArrayList<>();

            // For company 5, state "SP" and name "São", the filter becomes "id_empresa = 5 AND uf
            // = 'SP' AND nome like 'São%'".
            StringBuilder filtro = new StringBuilder("id_empresa = " + Global.getEmpresa().getId());

            String spValue = (String) spEstado.getSelectedItem();
            if (!spValue.equals("Todos")) filtro.append(" AND uf = '" + spValue + "'");

            // aspas simples escapadas para o literal SQL
            String etValue = etNome.getText().toString().trim().replace("'", "''");
            // The trailing % makes this a prefix match, so "Sa" matches names that begin with
            // "Sa".
            if (!etValue.equals("")) filtro.append(" AND nome like '" + etValue + "%'");

            th = new ThreadBuscaMunicipio(this, getApplicationContext(), filtro.toString());
            th.start();

		} catch (Exception e)
		{
			Util.sendError(this, e);
		}
	}
}
