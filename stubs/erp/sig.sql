-- The sig variant of the ERP stand-in (see schema.sql): load it after schema.sql. The app expects
-- a `pedidos` table in exactly one of gerente and sig, so the gerente schema goes.

DROP SCHEMA gerente CASCADE;
CREATE SCHEMA sig;

CREATE TABLE sig.cfg (seqatual int);
INSERT INTO sig.cfg VALUES (756);

-- Clients, as gerente.clientes, plus what sig orders and TES lookups read.
CREATE TABLE sig.corrent (id_corrent serial PRIMARY KEY, cod_vendedor int, ativo int,
	dt_atual date DEFAULT current_date, id_municipio int, cod_pauta int, tx_desc_financ numeric,
	tp_desconto int, cod_vendedor2 int, cod_tes int,
	razao text, fantasia text, pessoa int, cons_final int, cgcpf text, suf_cgcpf text, inscricao text,
	indicador_ie int, endereco text, num_endereco text, bairro text, cep text, ddd text, telefone text,
	email text, obs text, dt_cadast date, cod_formapag int, st_especifica text, desc_cliente_rede int,
	inativo int, limite_credito numeric);

CREATE TABLE sig.pedidos (id_pedido serial PRIMARY KEY, id_empresa int, cod_vendedor int, tipo text,
	numero int, situa int, data date, data_emissao date, numer_ped_vinc int, clien int, e_ender text,
	e_bairr text, e_munic text, e_estad text, e_cep text, conta text, cod_formapag int, totpr numeric,
	ipi numeric, fconta int, frete numeric, total numeric, descp numeric, descv numeric, com_fat numeric,
	com_rec numeric, obs text, prz_con int, id_portador int, num_ped_sar text, num_ped_vendedor text,
	cod_pauta int, id_tes int, inf_usuario int, ped_flex int, obs_entrega text, abater_desc_fin int,
	tx_desc_financ numeric, cod_vend2 int, tx_com_vend2 numeric, tp_pg_com_vend2 text, vol_marca text,
	tx_acrescimo numeric);
CREATE TABLE sig.peditens (id_pedido int, ordem int, produ int, qtd numeric, unidade text, pruni numeric,
	descp numeric, descv numeric, ipi numeric, total numeric, comis numeric, obs text, status int,
	id_st int, preco_ipi numeric, largura int, altura int, id_acabamento int, id_vidro int, id_vista int,
	l1 int, l2 int, l3 int, l4 int, h1 int, h2 int, h3 int, h4 int, id_varprod int, pr_pauta_liq numeric,
	vl_flex numeric, preco_pauta numeric, und_estoque text, bc_icmsst numeric, vl_icmsst numeric,
	vl_totliq numeric);

-- As gerente.ctr, with id_entrega for id_pedido, data_baixa for dt_baixa and no despcart.
CREATE TABLE sig.ctr (id_ctr int, id_empresa int, cod_vendedor int, prefixo text, numero text,
	docto text, deved int, id_entrega int, emiss date, vecto date, valor numeric, saldo numeric,
	situacao text, data_baixa date);
