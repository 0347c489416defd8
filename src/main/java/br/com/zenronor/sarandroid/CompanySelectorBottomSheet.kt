package br.com.zenronor.sarandroid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.database.EmpresaDB
import br.com.zenronor.sarandroid.uicomponents.CompanySelectorAdapter
import br.com.zenronor.sarandroid.vo.Empresa
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bottom sheet listando as empresas do representante para a seleção da
 * empresa ativa. A seleção de uma empresa é informada através da interface
 * [OnCompanySelectedListener], implementada pela Activity hospedeira.
 *
 * O carregamento das empresas roda numa coroutine fora da main thread e a
 * lista só entra no RecyclerView quando chega pronta.
 */
class CompanySelectorBottomSheet : BottomSheetDialogFragment() {

    /**
     * Interface de callback para notificar a Activity quando uma empresa
     * é selecionada.
     */
    interface OnCompanySelectedListener {
        fun onCompanySelected(empresa: Empresa)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_company_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rvEmpresas = view.findViewById<RecyclerView>(R.id.rv_empresas)
        rvEmpresas.layoutManager = LinearLayoutManager(requireContext())

        val appCtx = requireContext().applicationContext
        // appCtx is taken while the fragment is attached, so the IO work never calls
        // requireContext(), which throws after detach.
        lifecycleScope.launch(Dispatchers.IO) {
            // Representante e empresa ativa atuais, com valores padrão se indisponíveis
            val representanteId: Int = try { Global.getEmpresa().representante.id } catch (_: Exception) { 0 }
            // Fallbacks when Global.empresa cannot be read: representative 0 and active id -1.
            val activeId: Int = try { Global.getEmpresa().id } catch (_: Exception) { -1 }
            // Empresas do representante, ou lista vazia se a consulta falhar
            val empresas: List<Empresa> = try {
                // A failed query leaves the sheet empty instead of crashing it.
                EmpresaDB().getEmpresasDoRepresentante(appCtx, representanteId)
            } catch (_: Exception) { emptyList() }

            withContext(Dispatchers.Main) {
                // The fragment may have been removed while the query ran; the adapter is set only
                // while it is still added.
                if (!isAdded) return@withContext
                rvEmpresas.adapter = CompanySelectorAdapter(empresas, activeId) { empresa ->
                    (activity as? OnCompanySelectedListener)?.onCompanySelected(empresa)
                    dismiss()
                }
            }
        }
    }

    companion object {
        /**
         * Cria uma nova instância do bottom sheet.
         */
        fun newInstance(): CompanySelectorBottomSheet {
            return CompanySelectorBottomSheet()
        }
    }
}
