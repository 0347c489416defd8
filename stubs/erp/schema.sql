-- A stand-in for the company's ERP database: the plainest PostgreSQL schema that the app's SQL
-- (postgres/*.java, PautaAtivaPGSQL.kt, comunicacao/AtualizaDados.java) reads and writes, in the
-- schemas it names. It is not the ERP's real schema: only the tables and columns the app names,
-- typed as the app reads them (flags and bit masks int, money and rates numeric, codes that go
-- through setString text). This file makes the gerente variant (gestao + gerente); sig.sql turns
-- it into the sig variant. The app picks the variant by the schema holding a `pedidos` table.

CREATE SCHEMA gestao;
CREATE SCHEMA gerente;

-- Schema versions; 756 or above switches every optional column on.
CREATE TABLE gestao.cfg (seqatual int);
INSERT INTO gestao.cfg VALUES (756);
CREATE TABLE gerente.cfg (seqatual int);
INSERT INTO gerente.cfg VALUES (756);

CREATE TABLE gestao.empresa (id_empresa int, nome text, razao_social text, cnpj text, id_matriz int,
	estado text, id_portador_padrao int);

-- bloq_preco_pedido is a bit mask (SarConfigPGSQL); tp_estoque is E, P or Z.
CREATE TABLE gestao.sarcfg (id_empresa int, origem_descmax text, bloq_preco_pedido int, ativa_grupost int,
	ativar_prod_pauta int, preco_padrao int, preco_com_ipi int, tp_estoque text, numped_gestao int,
	id_tes_dentro int, id_tes_dentro_cf int, id_tes_fora int, id_tes_fora_cf int,
	cod_pauta1 int, cod_pauta2 int, cod_pauta3 int);

-- Keys 'Hora Limite' (valor as a time) and chave 'Configuração' / nome 'Dias Bloqueio Crédito'.
CREATE TABLE gestao.sarconfig (id_empresa int, chave text, nome text, valor text);
CREATE TABLE gestao.tabcomp (id_empresa int, nome_tabcomp text, id_empresa_tabcomp int);
CREATE TABLE gestao.registro (chave text, nome text, valor text);

-- taxa_com is read by gerente, com_ven/com_rec by sig.
CREATE TABLE gestao.vendedor (id_vendedor int, id_empresa int, codigo int, nome text,
	taxa_com numeric, com_ven numeric, com_rec numeric, forma_pag text, cod_supervisor int,
	taxa_com_super numeric, forma_pag_super text, desconto_max numeric, permitir_flex int,
	vl_ped_minimo numeric, desc_rateio_com numeric, origem_com int, exp_sar int, senha text,
	bc_comissao text, cod_pauta1 int, cod_pauta2 int, cod_pauta3 int, cod_pauta4 int, cod_pauta5 int,
	cod_pauta6 int);
CREATE TABLE gestao.flex (id_vendedor int, id_empresa int, saldo_flex numeric);

CREATE TABLE gestao.log (id_empresa int, nome_cpd text, nome_usuario text, operacao text, tabela text,
	id text, descricao varchar(100), data timestamp DEFAULT now());

CREATE TABLE gestao.municipio (id_municipio int, nome text, estado text, codigo_ibge int);

CREATE TABLE gestao.formapag (id_formapag int, id_empresa int, codigo int, descr text, ativa int,
	numparc int, desco int, vl_ped_minimo numeric, libera_credito int, acresc numeric, integrar_sar int,
	dt_atual date);

-- id_produto is the row's key; id_erp is the id the other tables (pauxpro, estsaldo, peditens) use.
CREATE TABLE gestao.produto (id_produto int, id_erp int, id_empresa int, codigo text, referencia text,
	descricao text, descr_det text, ativo int, cod_barra text, unidade text, tipo text,
	vl_preco1 numeric, vl_preco2 numeric, vl_preco3 numeric, dt_atual date, grupo_st text,
	classe_abc text, taxa_comissao numeric, cod_st int, lote_mul_venda numeric, permitir_dif_lote int,
	preco_promocional int, tx_desc_lote numeric, id_prodvinc int, vol_m3 numeric, peso_liquido numeric,
	qtd_volume int, cod_grupo int, cod_subgrupo int, cod_marca int, lista_pauta int, cod_estlocal int,
	largura int, altura int, id_acabamento int, id_vidro int, id_vista int,
	l1 int, l2 int, l3 int, l4 int, h1 int, h2 int, h3 int, h4 int);
-- Groups and subgroups alike.
CREATE TABLE gestao.grupo (codigo int, id_empresa int, int_sar int, da date, desc_max numeric,
	produto_variacao int);
CREATE TABLE gestao.marca (codigo int, id_empresa int, nome text);
CREATE TABLE gestao.estsaldo (id_produto int, id_empresa int, id_estlocal int, qtdade numeric,
	qtd_empenhada numeric, qtd_pedidos numeric);
CREATE TABLE gestao.prodimagensmd5 (id_produto int, id_empresa int, ordem int, md5 text);

CREATE TABLE gestao.st (id_st int, codigo int, id_empresa int, aliq_ipi numeric, desc_ipi_bc int);
CREATE TABLE gestao.sticms (id_sticms int, id_st int, uf text, st_especifica text, perc_bc_icms numeric,
	aliq_icms numeric, modal_bc_icmsst text, aliq_icmsst numeric, somar_icmsst_nf int,
	perc_marg_vl_icmsst numeric, contribuinte_icms int, dt_atual date);
CREATE TABLE gestao.stxtes (cod_tes int, cod_st int, cod_st_exclusivo int);
CREATE TABLE gestao.grupost (id_empresa int, id_tes int, grupo_st text, id_st int);
-- The app reads the first schema information_schema names for `tes`: keep it here only.
CREATE TABLE gestao.tes (id_tes int, codigo int, id_empresa int, ativo int, tes_valida_cons_final int,
	tipo_sar int, operacional int, gerar_comissao int, usar_st_exclusiva int);
CREATE TABLE gestao.bccomissao (id_empresa int, grupo text, tx_var_preco1 numeric, tx_var_preco2 numeric,
	faixa int, tx_bc_comissao numeric);

CREATE TABLE gestao.pauta (id_pauta int, id_empresa int, codigo int, ativo int, num_pauta text,
	dt_cadast date, descricao text, obs text, dt_ini date, dt_fim date, pauta_exclusiva_cliente int,
	vl_pedido1 numeric, vl_pedido2 numeric, vl_pedido3 numeric, vl_pedido4 numeric, vl_pedido5 numeric,
	tx_desconto1 numeric, tx_desconto2 numeric, tx_desconto3 numeric, tx_desconto4 numeric,
	tx_desconto5 numeric, tp_desconto int, bloq_descontos int, dt_atual date, bc_comissao text);
-- tp_pauta 1 marks a promotional price; the app reads it only through vpauxpro.
CREATE TABLE gestao.pauxpro (id_pauta int, id_prod int, id_varprod int, preco1 numeric, preco2 numeric,
	preco3 numeric, valor_pauta_icms_st numeric, tp_pauta int);
CREATE VIEW gestao.vpauxpro AS
	SELECT id_pauta, id_prod AS id_produto, id_varprod, preco1, preco2, preco3, tp_pauta, valor_pauta_icms_st
	FROM gestao.pauxpro;

CREATE TABLE gestao.descpromo (id_descpromo int, id_empresa int, codigo int, descricao text, dt1 date,
	dt2 date, id_produto int, id_cliente int, grupo_rede text, id_subgrupo int, tx_desconto numeric,
	aplic_desc_promocao int, vl_min_pedido numeric, qtd_minima numeric, dt_atual date, id_vendedor int);

-- Clients. The columns after id_municipio are those ClientePGSQL reads and uploads.
CREATE TABLE gerente.clientes (id_cliente serial PRIMARY KEY, cod_vendedor int, ativo int,
	dt_atual date DEFAULT current_date, id_municipio int, cod_pauta int, tx_desc_fatura numeric,
	razao text, fantasia text, pessoa int, cons_final int, cgcpf text, suf_cgcpf text, inscricao text,
	indicador_ie int, endereco text, num_endereco text, bairro text, cep text, ddd text, telefone text,
	email text, obs text, dt_cadast date, cod_formapag int, st_especifica text, desc_cliente_rede int,
	inativo int, limite_credito numeric);

CREATE TABLE gerente.pedidos (id_pedido serial PRIMARY KEY, numero int, numero_dia int, id_empresa int,
	data date, dtemi date, situa int, clien int, cod_vendedor int, cod_formapag int, totpr numeric,
	ipi numeric, fconta int, taxa_frete numeric, vl_frete_ton numeric, frete numeric, total numeric,
	id_tipov int, ped_v int, descp numeric, descp2 numeric, descp3 numeric, descp4 numeric, descv numeric,
	acrep numeric, acrev numeric, comis numeric, forma_pag_com text, v_ent numeric, v_fin numeric,
	avist int, obs text, prz_con int, vl_icms numeric, transp int, redesp int, redesp_frete int,
	num_assist_oc int, estoq_vendedor int, nao_calc_icms_ipi int, inf_usuario int, atual_estoque int,
	lib_credito_usuario text, lib_preco_usuario text, id_medidor int, id_calculo int, id_carregador int,
	id_natureza int, num_ped_sar text, tipo text, vl_ctr numeric, num_pauta text, usuario_inc text,
	cod_supervisor int, taxa_com_super numeric, forma_pag_com_super text, ped_flex int,
	num_client_vend text, tx_desc_fatura numeric, vl_icmsst numeric, vol_marca text);
CREATE TABLE gerente.peditens (id_pedido int, ordem int, produ int, qtd numeric, pruni numeric,
	descp numeric, descv numeric, ipi numeric, total numeric, comis numeric, obs text, custo numeric,
	preco_pauta numeric, estoq_vendedor numeric, id_tes int, num_pesada int, peso_bruto numeric,
	tara numeric, id_st int, status int, valor_produto numeric, valor_acessorios numeric, vl_flex numeric,
	preco_com_ipi int, vl_icmsst numeric, num_oc text, item_oc int, bc_ipi numeric, aliq_ipi numeric,
	bc_icmsst numeric, vl_totliq numeric);

-- Receivables; deved is the client id, situacao 'A' open.
CREATE TABLE gerente.ctr (id_ctr int, id_empresa int, cod_vendedor int, prefixo text, numero text,
	docto text, deved int, id_pedido int, emiss date, vecto date, valor numeric, despcart numeric,
	saldo numeric, situacao text, dt_baixa date);
