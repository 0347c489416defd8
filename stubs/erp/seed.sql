-- A small seed for a hand run against the ERP stand-in, gerente variant (load it after
-- create-db.sh): company 1 (its own matriz), representative code 1 with password 123 and SAR
-- access, three municipalities, three products in pauta 1, one payment form, one client and one
-- open receivable. Not the company's data.

INSERT INTO gestao.empresa VALUES (1, 'Empresa Demo', 'Empresa Demo Ltda', '11222333000181', 1, 'SP', 1);
INSERT INTO gestao.sarcfg (id_empresa, origem_descmax, bloq_preco_pedido, ativa_grupost, ativar_prod_pauta,
	preco_padrao, preco_com_ipi, tp_estoque, numped_gestao, id_tes_dentro, id_tes_dentro_cf, id_tes_fora,
	id_tes_fora_cf, cod_pauta1)
	VALUES (1, 'V', 0, 0, 1, 0, 0, 'E', 0, 1, 2, 1, 2, 1);
INSERT INTO gestao.sarconfig VALUES (1, 'Configuração', 'Dias Bloqueio Crédito', '0');

INSERT INTO gestao.vendedor (id_vendedor, id_empresa, codigo, nome, taxa_com, forma_pag, cod_supervisor,
	taxa_com_super, forma_pag_super, desconto_max, permitir_flex, vl_ped_minimo, desc_rateio_com,
	origem_com, exp_sar, senha, bc_comissao, cod_pauta1)
	VALUES (1, 1, 1, 'Representante Demo', 5, 'F', 0, 0, 'F', 10, 1, 0, 0, 0, 1, '123', '', 1);
INSERT INTO gestao.flex VALUES (1, 1, 150);

INSERT INTO gestao.municipio VALUES (1, 'São Paulo', 'SP', 3550308), (2, 'Campinas', 'SP', 3509502),
	(3, 'Curitiba', 'PR', 4106902);

INSERT INTO gestao.formapag VALUES (1, 1, 1, 'À vista', 1, 1, 0, 0, 1, 0, 1, current_date),
	(2, 1, 2, '30/60 dias', 1, 2, 0, 100, 0, 2, 1, current_date);

INSERT INTO gestao.grupo VALUES (1, 1, 1, current_date, 10, 0);
INSERT INTO gestao.marca VALUES (1, 1, 'Marca Demo');
INSERT INTO gestao.st VALUES (1, 1, 1, 0, 0);
INSERT INTO gestao.sticms VALUES (1, 1, 'SP', NULL, 100, 18, NULL, 0, 0, 0, 1, current_date);
INSERT INTO gestao.tes (id_tes, codigo, id_empresa, ativo, tes_valida_cons_final, tipo_sar, operacional,
	gerar_comissao, usar_st_exclusiva)
	VALUES (1, 1, 1, 1, 0, 1, 1, 1, 0), (2, 2, 1, 1, 1, 1, 1, 1, 0);

INSERT INTO gestao.produto (id_produto, id_erp, id_empresa, codigo, referencia, descricao, ativo, unidade,
	tipo, vl_preco1, vl_preco2, vl_preco3, dt_atual, grupo_st, classe_abc, taxa_comissao, cod_st,
	lote_mul_venda, permitir_dif_lote, preco_promocional, tx_desc_lote, id_prodvinc, vol_m3, peso_liquido,
	qtd_volume, cod_grupo, cod_subgrupo, cod_marca, lista_pauta, cod_estlocal)
	VALUES (1, 1, 1, '0001', 'REF1', 'Parafuso 10mm', 1, 'UN', '00', 1.5, 1.4, 1.3, current_date, '', 'A', 5, 1, 0, 1, 0, 0, 0, 0, 0.01, 1, 1, 1, 1, 1, 1),
	(2, 2, 1, '0002', 'REF2', 'Porca 10mm', 1, 'UN', '00', 0.8, 0.75, 0.7, current_date, '', 'B', 5, 1, 0, 1, 0, 0, 0, 0, 0.005, 1, 1, 1, 1, 1, 1),
	(3, 3, 1, '0003', 'REF3', 'Arruela 10mm', 1, 'CX', '00', 12, 11.5, 11, current_date, '', 'C', 5, 1, 0, 1, 0, 0, 0, 0, 0.2, 1, 1, 1, 1, 1, 1);
INSERT INTO gestao.estsaldo VALUES (1, 1, 1, 1000, 0, 0), (2, 1, 1, 500, 10, 0), (3, 1, 1, 40, 0, 0);

INSERT INTO gestao.pauta (id_pauta, id_empresa, codigo, ativo, num_pauta, dt_cadast, descricao, obs,
	pauta_exclusiva_cliente, tp_desconto, bloq_descontos, dt_atual)
	VALUES (1, 1, 1, 1, '1', current_date, 'Pauta Demo', '', 0, 0, 0, current_date);
INSERT INTO gestao.pauxpro VALUES (1, 1, 0, 1.5, 1.4, 1.3, 0, 0), (1, 2, 0, 0.8, 0.75, 0.7, 0, 0),
	(1, 3, 0, 12, 11.5, 11, 0, 1);

INSERT INTO gerente.clientes (cod_vendedor, ativo, id_municipio, cod_pauta, tx_desc_fatura, razao, fantasia,
	pessoa, cons_final, cgcpf, suf_cgcpf, inscricao, indicador_ie, endereco, num_endereco, bairro, cep, ddd,
	telefone, email, obs, dt_cadast, cod_formapag, st_especifica, desc_cliente_rede, inativo, limite_credito)
	VALUES (1, 1, 1, 1, 0, 'Cliente Demo Ltda', 'Cliente Demo', 1, 0, '44555666', '0001-90', '123456789', 1,
	'Rua Demo', '100', 'Centro', '01001000', '11', '33334444', 'cliente@demo.invalid', '', current_date, 1,
	'', 0, 0, 5000);
INSERT INTO gerente.ctr VALUES (1, 1, 1, 'NF', '1001', '1001/1', 1, NULL, current_date - 40,
	current_date - 10, 250, 0, 250, 'A', NULL);
