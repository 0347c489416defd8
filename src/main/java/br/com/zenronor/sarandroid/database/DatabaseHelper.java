/*
 * Builds and migrates the app's local SQLite schema through Android's SQLiteOpenHelper. The
 * constructor fixes the file name and the schema version. The framework then calls onCreate when
 * the file has no schema yet, onUpgrade when the stored version is lower than dbVersao, and onOpen
 * on each open after either of those. onCreate builds the current schema in one pass, while
 * onUpgrade replays numbered steps so an older file reaches the same tables and columns. Nearly
 * every table hangs off empresa through foreign keys, and onOpen switches enforcement of those
 * keys on for each connection.
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps no state of its own beyond what SQLiteOpenHelper holds. Callers reach the database through
 * the inherited getWritableDatabase or getReadableDatabase, and the first such call is what
 * triggers the create or upgrade path below.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name of the database in the app's private database directory. Changing it makes the
     * helper open a different file, so onCreate runs on an empty database and the existing data
     * stays behind under the old name.
     */
    static final String dbName = "zenronor.sar";
    /**
     * Current schema version, which must equal the highest "oldVersao < N" step in onUpgrade and
     * describe the shape onCreate builds. Raising it to 50 together with a new "< 50" block makes
     * a device stored at 49 run only that block. A value below a device's stored version sends the
     * framework to onDowngrade, which this class does not override, and the default implementation
     * throws.
     */
    static final int dbVersao = 49;

    /**
     * Passes a null CursorFactory, so queries return the default cursor type. No database is
     * opened here; opening waits until a caller first asks for one.
     */
    public DatabaseHelper(Context context) {
        super(context, dbName, null, dbVersao);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        db.execSQL("PRAGMA foreign_keys = ON");
    }



    /**
     * Runs only when the file has no schema version yet, for example on first install or after the
     * app's data is cleared. SQLiteOpenHelper wraps this call in a transaction and records
     * dbVersao only after it returns, so if any statement throws, the whole schema rolls back and
     * the next open tries again. Any column that an onUpgrade step adds must also appear here;
     * otherwise new installs and upgraded devices end up with different tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // empresa is the root table. Most other tables carry an id_empresa that references it, so
        // one file can hold data for several empresa rows side by side. id_empresa_erp,
        // id_empresa_matriz, id_empresa_prod and id_empresa_grup are plain integers with no
        // foreign key, so nothing checks them against other rows.
        db.execSQL("CREATE TABLE empresa (" +
                "     id_empresa           INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    nome                 TEXT    NOT NULL," +
                "    razao                TEXT    NOT NULL," +
                "    password             TEXT    NOT NULL," +
                "    cnpj                 TEXT    NOT NULL," +
                "    id_empresa_erp       INT     NOT NULL," +
                "    id_empresa_matriz    INT     NOT NULL," +
                "    ultima_atualizacao   DATE," +
                "    origem_desc_max      TEXT," +
                "    uf                   TEXT," +
                "    id_portador_padrao   INT,"   +
                "    sistema              TEXT," +
                "    id_empresa_prod      INT     NOT NULL," +
                "    id_empresa_grup      INT     NOT NULL" +
                ");");

        // The tab characters inside these strings are just whitespace to SQLite and do not become
        // part of the column names. cod_superv is a plain integer with no reference to another
        // representante row. The only checked link is id_empresa.
        db.execSQL("CREATE TABLE representante (" +
                "     id_representante \tINTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_empresa       \tINT     NOT NULL," +
                "    codigo           \tINT     NOT NULL," +
                "    nome             \tTEXT    NOT NULL," +
                "    password         \tTEXT    NOT NULL," +
                "    taxa_comissao    \tREAL    NOT NULL," +
                "    forma_pag        \tTEXT    NOT NULL," +
                "    cod_superv       \tINT," +
                "    taxa_com_super   \tREAL," +
                "    forma_pag_super  \tTEXT," +
                "    desconto_maximo  \tREAL," +
                "    valor_ped_minimo \tREAL," +
                "    permite_flex     \tINT," +
                "    saldo_flex           REAL," +
                "    desc_rateio_comissao REAL," +
                "    origem_comissao      INT," +
                "    FOREIGN KEY ( id_empresa ) REFERENCES empresa ( id_empresa )" +
                ");");

        // Each row ties host, port, dbname, user, password and tipo to one empresa. No UNIQUE
        // constraint exists, so several config rows may share an id_empresa, and readers must pick
        // among them.
        db.execSQL("CREATE TABLE config (" +
                "     id_config  INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_empresa INT     NOT NULL," +
                "    host       TEXT    NOT NULL," +
                "    port       INT     NOT NULL," +
                "    dbname     TEXT    NOT NULL," +
                "    user       TEXT    NOT NULL," +
                "    password   TEXT    NOT NULL," +
                "    tipo       INT     NOT NULL," +
                "    FOREIGN KEY ( id_empresa ) REFERENCES empresa ( id_empresa )" +
                ");");

        // The UNIQUE pair (id_empresa, id_erp) allows each id_erp once per empresa. Inserting (1,
        // 10) twice fails on the second insert, while (1, 10) and (2, 10) can both be stored. ON
        // CONFLICT ABORT undoes only the failing statement and raises the error:
        // SQLiteDatabase.insert reports it as -1, and insertOrThrow throws.
        db.execSQL("CREATE TABLE municipio (" +
                "     id_municipio INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_empresa   INT     NOT NULL," +
                "    id_erp       INT     NOT NULL," +
                "    nome         TEXT    NOT NULL," +
                "    uf           TEXT," +
                "    pais         TEXT," +
                "    codigo_ibge  TEXT," +
                "    md5          TEXT    NOT NULL," +
                "    UNIQUE ( id_empresa, id_erp ) ON CONFLICT ABORT," +
                "    FOREIGN KEY ( id_empresa ) REFERENCES empresa ( id_empresa )" +
                ");");

        // tx_acrescimo has DEFAULT 0, so an insert that leaves it out stores 0 rather than NULL.
        // vl_ped_min and libera_credito have no default and stay NULL when omitted. desco_perc, by
        // contrast, is NOT NULL and has to be supplied.
        db.execSQL("CREATE TABLE formapag (" +
                "    id_formapag    INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_empresa     INT     NOT NULL," +
                "    id_erp         INT     NOT NULL," +
                "    codigo         INT     NOT NULL," +
                "    descricao      TEXT    NOT NULL," +
                "    ativo          INT     NOT NULL," +
                "    parcelas       INT     NOT NULL," +
                "    desco_perc     REAL    NOT NULL," +
                "    md5            TEXT    NOT NULL," +
                "    vl_ped_min     REAL    ," +
                "    libera_credito INT     ," +
                "    tx_acrescimo   REAL    DEFAULT 0,"+
                "    FOREIGN KEY ( id_empresa ) REFERENCES empresa ( id_empresa )," +
                "    UNIQUE ( id_empresa, id_erp ) ON CONFLICT ABORT" +
                ");");

        // Every column except the key and bloq_descontos must be supplied on insert, including all
        // five vl_pedido and tx_desconto pairs and tp_desconto. The UNIQUE pair lists id_erp
        // first. Uniqueness is the same as (id_empresa, id_erp); only the automatic index orders
        // its keys the other way, which favours lookups by id_erp alone.
        db.execSQL("CREATE TABLE pauta (" +
                "    id_pauta      INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_empresa    INT     NOT NULL," +
                "    id_erp        INT     NOT NULL," +
                "    codigo        INT     NOT NULL," +
                "    ativo         INT     NOT NULL," +
                "    numero        TEXT    NOT NULL," +
                "    data_cadastro DATE    NOT NULL," +
                "    descricao     TEXT    NOT NULL," +
                "    observacao    TEXT    NOT NULL," +
                "    data_inicio   DATE    NOT NULL," +
                "    data_fim      DATE    NOT NULL," +
                "    exclusiva_cliente INT NOT NULL," +
                "    vl_pedido1    REAL    NOT NULL," +
                "    vl_pedido2    REAL    NOT NULL," +
                "    vl_pedido3    REAL    NOT NULL," +
                "    vl_pedido4    REAL    NOT NULL," +
                "    vl_pedido5    REAL    NOT NULL," +
                "    tx_desconto1  REAL    NOT NULL," +
                "    tx_desconto2  REAL    NOT NULL," +
                "    tx_desconto3  REAL    NOT NULL," +
                "    tx_desconto4  REAL    NOT NULL," +
                "    tx_desconto5  REAL    NOT NULL," +
                "    tp_desconto   INT     NOT NULL," +
                "    bloq_descontos INT    NOT NULL DEFAULT 0," +
                "    FOREIGN KEY ( id_empresa ) REFERENCES empresa ( id_empresa )," +
                "    UNIQUE ( id_erp, id_empresa ) ON CONFLICT ABORT" +
                ");");

        // Uniqueness is by (id_empresa, cgcpf, suf_cgcpf) rather than by the nullable id_erp. A
        // cliente can therefore be stored before it has an id_erp, but a second row with the same
        // cgcpf and suf_cgcpf in one empresa is rejected. id_municipio is NOT NULL and referenced,
        // so its municipio row must exist first once enforcement is on. id_formapag and id_pauta
        // may be NULL, and SQLite does not check a NULL foreign key.
        db.execSQL("CREATE TABLE cliente (" +
                "     id_cliente        INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_empresa        INT     NOT NULL," +
                "    id_erp            INT," +
                "    ativo             BOOLEAN NOT NULL," +
                "    razao             TEXT    NOT NULL," +
                "    fantasia          TEXT," +
                "    pessoa            INT     NOT NULL," +
                "    consfinal         BOOLEAN NOT NULL," +
                "    cgcpf             TEXT    NOT NULL," +
                "    suf_cgcpf         TEXT    NOT NULL," +
                "    inscricao         TEXT    NOT NULL," +
                "    endereco          TEXT,"+
                "    num_endereco      TEXT,"+
                "    bairro            TEXT,"+
                "    id_municipio      INT     NOT NULL," +
                "    cep               TEXT,"+
                "    telefone          TEXT,"+
                "    email             TEXT,"+
                "    data_cadastro     DATE,"+
                "    md5               TEXT    NOT NULL," +
                "    observacao        TEXT," +
                "    id_formapag       INT," +
                "    ddd               INT," +
                "    indicadorie       INT," +
                "    id_pauta          INT," +
                "    st_especifica     TEXT," +
                "    desc_cliente_rede INT," +
                "    ctr_vencido       INT," +
                "    inativo           INT," +
                "    limite_credito    REAL," +
                "    UNIQUE ( id_empresa, cgcpf, suf_cgcpf ) ON CONFLICT ABORT," +
                "    FOREIGN KEY ( id_empresa ) REFERENCES empresa ( id_empresa )," +
                "    FOREIGN KEY ( id_municipio ) REFERENCES municipio ( id_municipio )," +
                "    FOREIGN KEY ( id_formapag ) REFERENCES formapag ( id_formapag )," +
                "    FOREIGN KEY ( id_pauta) REFERENCES pauta ( id_pauta)"+
                ");");


        // SQLite matches declared type names case-insensitively, so REAl on qtd_volume gets REAL
        // affinity like the other numeric columns, and the tabs are only whitespace. id_prodvinc
        // is a plain integer with no reference back to produto. valor1 to valor3 and dt_atual are
        // all required on insert.
        db.execSQL("CREATE TABLE produto (" +
                "     id_produto    \t INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_empresa    \t INT     NOT NULL," +
                "    id_erp     \t     INT     NOT NULL," +
                "    codigo        \t TEXT    NOT NULL," +
                "    referencia    \t TEXT    NOT NULL," +
                "    nome          \t TEXT    NOT NULL," +
                "    descr_det     \t TEXT    NOT NULL," +
                "    ativo        \t INT     NOT NULL," +
                "    cod_barra     \t TEXT    NOT NULL," +
                "    unidade       \t TEXT    NOT NULL," +
                "    tipo          \t TEXT    NOT NULL," +
                "    valor1        \t REAL    NOT NULL," +
                "    valor2        \t REAL    NOT NULL," +
                "    valor3        \t REAL    NOT NULL," +
                "    dt_atual      \t DATE    NOT NULL," +
                "    desc_max      \t REAL,"+
                "    qtd_estoque   \t REAL,"+
                "    md5           \t TEXT    NOT NULL," +
                "    grupo_st      \t TEXT," +
                "    peso          \t REAL," +
                "    marca       \t \t TEXT," +
                "    classe      \t \t TEXT," +
                "    tx_comissao   \t REAL," +
                "    aliq_ipi          REAL," +
                "    cod_st            INT," +
                "    qtd_volume        REAl," +
                "    lote_multiplo     REAL," +
                "    permite_dif_lote  INT," +
                "    preco_promocional INT," +
                "    desc_ipi_bc       INT," +
                "    tx_desc_lote      REAL," +
                "    id_prodvinc       INT," +
                "    vol_m3            REAL," +
                "    FOREIGN KEY ( id_empresa ) REFERENCES empresa ( id_empresa )," +
                "    UNIQUE ( id_empresa, id_erp ) ON CONFLICT ABORT" +
                ");");

        // Links a pauta to products by id_produto_erp, the ERP value, not by the local id_produto.
        // There is therefore no foreign key to produto, and a row may name a product that has no
        // local produto row. UNIQUE (id_pauta, id_produto_erp) keeps at most one price row per
        // product within a pauta. Only the pauta link is enforced.
        db.execSQL("CREATE TABLE pauta_produto (" +
                "    id_pauta_produto INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_pauta             INT     NOT NULL," +
                "    id_produto_erp       INT     NOT NULL," +
                "    valor1               REAL    NOT NULL," +
                "    valor2               REAL    NOT NULL," +
                "    valor3               REAL    NOT NULL," +
                "    md5                  TEXT    NOT NULL," +
                "    valor_pauta_icms_st  REAL    NOT NULL," +
                "    preco_promocional    INT     NOT NULL DEFAULT 0," +
                "    FOREIGN KEY ( id_pauta ) REFERENCES pauta ( id_pauta )," +
                "    UNIQUE ( id_pauta, id_produto_erp ) ON CONFLICT ABORT" +
                ");");

        // Two UNIQUE pairs apply. (id_empresa, numero) forbids repeating a numero within one
        // empresa, and because numero is NOT NULL that check always applies. (id_empresa, id_erp)
        // applies only once id_erp is set: SQLite treats NULLs as distinct in UNIQUE, so any
        // number of rows with id_erp NULL can coexist in one empresa, while two rows with id_erp
        // 500 collide. id_cliente and id_formapag are required references, so those rows must
        // exist first.
        db.execSQL("CREATE TABLE pedido (" +
                "    id_pedido     INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_empresa    INT     NOT NULL," +
                "    numero        INT     NOT NULL," +
                "    id_erp        INT,"+
                "    numero_erp    INT," +
                "    status        INT     NOT NULL," +
                "    data          DATE    NOT NULL," +
                "    id_cliente    INT     NOT NULL," +
                "    data_emissao  DATE    NOT NULL," +
                "    id_formapag   INT     NOT NULL," +
                "    observacao    TEXT,"+
                "    id_pauta      INT,"+
                "    origem        INT,"+
                "    tipo          INT     NOT NULL,"+
                "    permite_flex  INT, " +
                "    vl_flex       REAL," +
                "    desconto_p    REAL," +
                "    desconto_v    REAL," +
                "    cod_liberacao INT," +
                "    total         REAL," +
                "    vl_acrescimo  REAL DEFAULT 0,"+
                "    total_m3      REAL,"+
                "    FOREIGN KEY ( id_empresa ) REFERENCES empresa ( id_empresa )," +
                "    FOREIGN KEY ( id_cliente ) REFERENCES cliente ( id_cliente )," +
                "    FOREIGN KEY ( id_formapag ) REFERENCES formapag ( id_formapag )," +
                "    FOREIGN KEY ( id_pauta ) REFERENCES pauta ( id_pauta )," +
                "    UNIQUE ( id_empresa, id_erp ) ON CONFLICT ABORT," +
                "    UNIQUE ( id_empresa, numero ) ON CONFLICT ABORT" +
                ");");

        // Each row belongs to one pedido and points at a local produto through id_produto, unlike
        // pauta_produto, which keys on the ERP id. With enforcement on, a pedido can be deleted
        // only after its peditem rows are gone. Likewise, a produto used by any peditem cannot be
        // deleted.
        db.execSQL("CREATE TABLE peditem (" +
                "    id_peditem    INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_pedido     INT     NOT NULL," +
                "    id_produto    INT     NOT NULL," +
                "    quantidade    REAL    NOT NULL," +
                "    valor         REAL    NOT NULL," +
                "    desconto_p    REAL," +
                "    desconto_v    REAL," +
                "    observacao    TEXT,"+
                "    preco_pauta   REAL,"+
                "    vl_flex       REAL,"+
                "    comissao      REAL," +
                "    vl_liquido    REAL," +
                "    preco_com_ipi INT," +
                "    base_ipi      REAL," +
                "    vl_ipi        REAL," +
                "    base_icmsst   REAL," +
                "    vl_icmsst     REAL," +
                "    num_oc        TEXT," +
                "    item_oc       TEXT," +
                "    FOREIGN KEY ( id_pedido ) REFERENCES pedido ( id_pedido )," +
                "    FOREIGN KEY ( id_produto ) REFERENCES produto ( id_produto )" +
                ");");


        // Mirrors most of pedido, but with id_cliente, id_formapag, numero and data_emissao
        // nullable, an added md5 column, and only the (id_empresa, id_erp) UNIQUE pair, so numero
        // may repeat or be NULL. It lacks pedido's vl_flex, cod_liberacao and total_m3 columns.
        // Its item rows live in peditem_consulta, not in peditem.
        db.execSQL("CREATE TABLE pedido_consulta (" +
                "    id_pedido_consulta INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_empresa         INT     NOT NULL," +
                "    id_erp             INT,"+
                "    numero_erp         INT," +
                "    numero             INT,"+
                "    status             INT     NOT NULL," +
                "    data               DATE    NOT NULL," +
                "    id_cliente         INT," +
                "    data_emissao       DATE," +
                "    id_formapag        INT," +
                "    observacao         TEXT,"+
                "    id_pauta           INT,"+
                "    origem             INT,"+
                "    md5                TEXT,"+
                "    tipo               INT,"+
                "    permite_flex       INT," +
                "    desconto_p         REAL," +
                "    desconto_v         REAL," +
                "    total              REAL," +
                "    vl_acrescimo       REAL    DEFAULT 0,"+
                "    FOREIGN KEY ( id_empresa ) REFERENCES empresa ( id_empresa )," +
                "    FOREIGN KEY ( id_cliente ) REFERENCES cliente ( id_cliente )," +
                "    FOREIGN KEY ( id_formapag ) REFERENCES formapag ( id_formapag )," +
                "    FOREIGN KEY ( id_pauta ) REFERENCES pauta ( id_pauta )," +
                "    UNIQUE ( id_empresa, id_erp ) ON CONFLICT ABORT" +
                ");");

        // id_produto is nullable here, so an item can be stored without a matching local produto,
        // and a NULL reference is never checked. It keeps vl_totliq where peditem keeps
        // vl_liquido. Every row must point at an existing pedido_consulta.
        db.execSQL("CREATE TABLE peditem_consulta (" +
                "    id_peditem_consulta INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_pedido_consulta  INT     NOT NULL," +
                "    id_produto          INT,"+
                "    quantidade          REAL    NOT NULL," +
                "    valor               REAL    NOT NULL," +
                "    desconto_p          REAL," +
                "    desconto_v          REAL," +
                "    observacao          TEXT," +
                "    md5                 TEXT," +
                "    preco_pauta         REAL,"+
                "    vl_flex             REAL,"+
                "    comissao            REAL," +
                "    preco_com_ipi       INT," +
                "    base_ipi            REAL," +
                "    vl_ipi              REAL," +
                "    base_icmsst         REAL," +
                "    vl_icmsst           REAL," +
                "    vl_totliq           REAL," +
                "    num_oc              TEXT," +
                "    item_oc             TEXT," +
                "    FOREIGN KEY ( id_pedido_consulta ) REFERENCES pedido_consulta ( id_pedido_consulta )," +
                "    FOREIGN KEY ( id_produto ) REFERENCES produto ( id_produto )" +
                ");");

        // Has no foreign key to empresa and no UNIQUE constraint on id_erp, so inserting the same
        // id_erp twice stores two rows. id_cliente and id_pedido_consulta are both optional
        // references that are checked only when set. saldo and valor are both required.
        db.execSQL("CREATE TABLE conta_receber (" +
                "    id_conta_receber   INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_empresa         INT     NOT NULL," +
                "    id_erp             INT     NOT NULL," +
                "    prefixo            TEXT    NOT NULL," +
                "    numero             TEXT    NOT NULL," +
                "    documento          TEXT," +
                "    id_cliente         INT," +
                "    id_pedido_consulta INT," +
                "    emissao            DATE    NOT NULL," +
                "    vencimento         DATE    NOT NULL," +
                "    valor              REAL    NOT NULL," +
                "    saldo              REAL    NOT NULL," +
                "    md5                TEXT,"+
                "    desp_cartorio      REAL,"+
                "    FOREIGN KEY ( id_cliente ) REFERENCES cliente ( id_cliente )," +
                "    FOREIGN KEY ( id_pedido_consulta ) REFERENCES pedido_consulta ( id_pedido_consulta )" +
                ");");

        // Every row must name an existing conta_receber. With enforcement on, a conta_receber that
        // still has recebimento rows cannot be deleted until those rows are removed. No UNIQUE
        // constraint limits how many rows one conta_receber has.
        db.execSQL("CREATE TABLE recebimento(" +
                "    id_recebimento    INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_conta_receber  INT     NOT NULL," +
                "    data              DATE    NOT NULL," +
                "    valor             REAL    NOT NULL," +
                "    desconto          REAL    NOT NULL," +
                "    juros             REAL    NOT NULL," +
                "    FOREIGN KEY ( id_conta_receber ) REFERENCES conta_receber ( id_conta_receber )"+
                ");");

        // SQLite does not index foreign key columns by itself. These indexes let reads such as
        // "all peditem of one pedido" or "all conta_receber of one cliente" use an index instead
        // of a table scan. With enforcement on, deleting a parent row also searches the child
        // table by that column. idx_pedcons_empresa serves filtering pedido_consulta by
        // id_empresa.
        db.execSQL("CREATE INDEX idx_item_x_pedido ON peditem (id_pedido);");
        db.execSQL("CREATE INDEX idx_item_x_pedcons ON peditem_consulta (id_pedido_consulta);");
        db.execSQL("CREATE INDEX idx_pedcons_empresa ON pedido_consulta (id_empresa);");
        db.execSQL("CREATE INDEX idx_ctr_x_cliente ON conta_receber (id_cliente);");
        db.execSQL("CREATE INDEX idx_recebto_x_ctr ON recebimento (id_conta_receber);");


        // Holds flag columns keyed by id_empresa, with every flag nullable. Nothing limits an
        // empresa to a single sarcfg row.
        db.execSQL("CREATE TABLE sarcfg(" +
                "    id_sarcfg              INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_empresa             INT NOT NULL," +
                "    bloq_novo_cliente      INT," +
                "    bloq_preco_pedido      INT," +
                "    bloq_desc_pedido       INT," +
                "    ativa_grupost          INT," +
                "    ativar_prod_pauta      INT," +
                "    dias_bloq_credito      INT,"+
                "    preco_padrao           INT," +
                "    preco_com_ipi          INT," +
                "    bloq_preco_promocional INT," +
                "    bloq_formapag_cliente  INT,"+
                "    bloq_limite_credito    INT," +
                "    FOREIGN KEY (id_empresa) REFERENCES empresa (id_empresa)" +
                ");");

        // All connection fields are required, and the only link is the checked id_empresa. As with
        // config, several rows may exist for one empresa.
        db.execSQL("CREATE TABLE config_ftp(" +
                "    id_config_ftp INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_empresa    INT  NOT NULL," +
                "    servidor      TEXT NOT NULL," +
                "    usuario       TEXT NOT NULL," +
                "    porta         INT  NOT NULL," +
                "    password      TEXT NOT NULL," +
                "    FOREIGN KEY (id_empresa) REFERENCES empresa(id_empresa)" +
                ");");

        // id_produto has no foreign key, so photos are tied to products only by matching values,
        // and deleting a produto leaves its photo rows in place. Only id_empresa is checked.
        db.execSQL("CREATE TABLE produto_fotos(" +
                "      id_produtos_fotos INTEGER PRIMARY KEY AUTOINCREMENT," +
                "      id_empresa        INT NOT NULL," +
                "      id_produto        INT NO NULL," +
                "      ordem             INT NOT NULL," +
                "      md5               TEXT NOT NULL," +
                "      FOREIGN KEY (id_empresa) REFERENCES empresa(id_empresa)" +
                ");");

        // The first index serves lookups by (id_empresa, id_produto). The second adds ordem, so a
        // product's photos can be read back in ordem order directly from the index without a
        // separate sort.
        db.execSQL("CREATE INDEX idx_produtos_fotos_produto ON produto_fotos (id_empresa, id_produto);");
        db.execSQL("CREATE INDEX idx_produtos_fotos_produto_ord ON produto_fotos (id_empresa, id_produto, ordem);");

        // The MD5 column here and md5 in the matching upgrade step name the same column, because
        // SQLite column names are case-insensitive. Rows reference the local empresa and also keep
        // id_empresa_erp as an unchecked integer.
        db.execSQL("CREATE TABLE sticms(" +
                "    id_sticms           INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_sticms_erp       INT  NOT NULL," +
                "    id_empresa          INT  NOT NULL, " +
                "    id_empresa_erp      INT  NOT NULL," +
                "    cod_st              INT  NOT NULL," +
                "    uf                  TEXT NOT NULL," +
                "    st_especifica       TEXT," +
                "    contribuinte_icms   INT," +
                "    perc_bc_icms        REAL," +
                "    aliq_icms           REAL," +
                "    modal_bc_icmsst     TEXT," +
                "    aliq_icmsst         REAL," +
                "    somar_icmsst_nf     INT," +
                "    perc_marg_vl_icmsst REAL," +
                "    MD5                 TEXT," +
                "    FOREIGN KEY (id_empresa) REFERENCES empresa(id_empresa)" +
                ");");

        // Uses IF NOT EXISTS like its upgrade counterpart and declares no foreign keys. id_cliente
        // and id_empresa are therefore never checked against cliente or empresa, and contact rows
        // are not blocked from outliving their cliente.
        db.execSQL("CREATE TABLE IF NOT EXISTS cliente_contato(" +
                "    id_contato  INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_cliente  INTEGER NOT NULL," +
                "    id_empresa  INTEGER NOT NULL," +
                "    nome        TEXT," +
                "    whatsapp    TEXT" +
                ");");

        // id_produto, id_cliente, grupo_rede and id_subgrupo are plain, optional values with no
        // references. aplic_desc_promocao and qtd_minima become 0 when omitted. The UNIQUE pair
        // again allows each id_erp once per empresa, and dt_atual and md5 are required.
        db.execSQL("CREATE TABLE descpromo (" +
                "    id_descpromo         INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    id_empresa           INT     NOT NULL," +
                "    id_erp               INT     NOT NULL," +
                "    codigo               INT     NOT NULL," +
                "    descricao            TEXT    NOT NULL," +
                "    dt1                  DATE    NOT NULL," +
                "    dt2                  DATE    NOT NULL," +
                "    id_produto           INT," +
                "    id_cliente           INT," +
                "    grupo_rede           TEXT," +
                "    id_subgrupo          INT," +
                "    tx_desconto          REAL    NOT NULL," +
                "    aplic_desc_promocao  INT     NOT NULL DEFAULT 0," +
                "    vl_min_pedido        REAL," +
                "    qtd_minima           REAL    NOT NULL DEFAULT 0," +
                "    dt_atual             DATE    NOT NULL," +
                "    md5                  TEXT    NOT NULL," +
                "    FOREIGN KEY ( id_empresa ) REFERENCES empresa ( id_empresa )," +
                "    UNIQUE ( id_empresa, id_erp ) ON CONFLICT ABORT" +
                ");");
    }

    /**
     * Called inside the framework's transaction when the stored version is below dbVersao; the new
     * version is stored only if this returns normally. Blocks are tested in ascending order, each
     * running when oldVersao is below its number. A device at 40 runs blocks 41 through 49 in
     * sequence; one at 48 runs only the "< 49" block. newVersao is not read. Order matters because
     * later steps alter tables that earlier steps create, and an exception in any step rolls back
     * all of them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersao, int newVersao) {

        // ADD COLUMN appends the column and leaves NULL in it for rows that already exist when no
        // default is given.
        if (oldVersao < 2)
            db.execSQL("ALTER TABLE empresa ADD COLUMN uf TEXT;");

        if (oldVersao < 3) {
            // Creates preferencias and seeds one row. The "< 9" step drops the table again, so a
            // device starting at version 2 creates and then drops it within the same upgrade.
            // onCreate never makes this table.
            db.execSQL("CREATE TABLE preferencias (" +
                    "    login_empresa          INT     NOT NULL," +
                    "    browse_produto_ordem   INT     NOT NULL," +
                    "    browse_cliente_ordem   INT     NOT NULL," +
                    "    browse_pedido_ordem    INT     NOT NULL," +
                    "    browse_pedido_status   INT     NOT NULL" +
                    ");");
            // Seeds the single row with login_empresa 0, browse_produto_ordem and
            // browse_cliente_ordem 0, and both pedido settings 1.
            db.execSQL("INSERT INTO preferencias(login_empresa, browse_produto_ordem, browse_cliente_ordem, browse_pedido_ordem, browse_pedido_status) VALUES(0,0,0,1,1);");
        }

        if (oldVersao < 4) {
            // The earliest column sets of pedido_consulta and peditem_consulta. Steps 7, 26, 28,
            // 30 and 43 add the remaining columns so an upgraded table matches onCreate. Without
            // IF NOT EXISTS, this statement throws if the table is already present, and that rolls
            // back the whole upgrade.
            db.execSQL("CREATE TABLE pedido_consulta (" +
                    "    id_pedido_consulta INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    id_empresa         INT     NOT NULL," +
                    "    id_erp             INT,"+
                    "    numero_erp         INT," +
                    "    numero             INT,"+
                    "    status             INT     NOT NULL," +
                    "    data               DATE    NOT NULL," +
                    "    id_cliente         INT," +
                    "    data_emissao       DATE," +
                    "    id_formapag        INT," +
                    "    observacao         TEXT,"+
                    "    id_pauta           INT,"+
                    "    origem             INT,"+
                    "    md5                TEXT,"+
                    "    FOREIGN KEY ( id_empresa ) REFERENCES empresa ( id_empresa )," +
                    "    FOREIGN KEY ( id_cliente ) REFERENCES cliente ( id_cliente )," +
                    "    FOREIGN KEY ( id_formapag ) REFERENCES formapag ( id_formapag )," +
                    "    FOREIGN KEY ( id_pauta ) REFERENCES pauta ( id_pauta )," +
                    "    UNIQUE ( id_empresa, id_erp ) ON CONFLICT ABORT" +
                    ");");

            db.execSQL("CREATE TABLE peditem_consulta (" +
                    "    id_peditem_consulta INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    id_pedido_consulta  INT     NOT NULL," +
                    "    id_produto          INT,"+
                    "    quantidade          REAL    NOT NULL," +
                    "    valor               REAL    NOT NULL," +
                    "    desconto_p          REAL," +
                    "    desconto_v          REAL," +
                    "    observacao          TEXT," +
                    "    md5                 TEXT," +
                    "    FOREIGN KEY ( id_pedido_consulta ) REFERENCES pedido_consulta ( id_pedido_consulta )," +
                    "    FOREIGN KEY ( id_produto ) REFERENCES produto ( id_produto )" +
                    ");");
        }

        if (oldVersao < 5) {
            // IF NOT EXISTS turns this into a no-op when the table is already present. Later steps
            // assume these columns: conta_receber gains desp_cartorio at 6 and saldo at 13.
            db.execSQL("CREATE TABLE IF NOT EXISTS conta_receber (" +
                    "    id_conta_receber   INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    id_empresa         INT     NOT NULL," +
                    "    id_erp             INT     NOT NULL," +
                    "    prefixo            TEXT    NOT NULL," +
                    "    numero             TEXT    NOT NULL," +
                    "    documento          TEXT," +
                    "    id_cliente         INT," +
                    "    id_pedido_consulta INT," +
                    "    emissao            DATE    NOT NULL," +
                    "    vencimento         DATE    NOT NULL," +
                    "    valor              REAL    NOT NULL," +
                    "    md5                TEXT,"+
                    "    FOREIGN KEY ( id_cliente ) REFERENCES cliente ( id_cliente )," +
                    "    FOREIGN KEY ( id_pedido_consulta ) REFERENCES pedido_consulta ( id_pedido_consulta )" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS recebimento(" +
                    "    id_recebimento    INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    id_conta_receber  INT     NOT NULL," +
                    "    data              DATE    NOT NULL," +
                    "    valor             REAL    NOT NULL," +
                    "    desconto          REAL    NOT NULL," +
                    "    juros             REAL    NOT NULL," +
                    "    FOREIGN KEY ( id_conta_receber ) REFERENCES conta_receber ( id_conta_receber )"+
                    ");");
        }

        if (oldVersao < 6) {
            // The same five indexes onCreate builds. They come after step 5 because recebimento
            // and conta_receber may only exist from that step on.
            db.execSQL("CREATE INDEX idx_item_x_pedido ON peditem (id_pedido)");
            db.execSQL("CREATE INDEX idx_item_x_pedcons ON peditem_consulta (id_pedido_consulta)");
            db.execSQL("CREATE INDEX idx_pedcons_empresa ON pedido_consulta (id_empresa)");
            db.execSQL("CREATE INDEX idx_ctr_x_cliente ON conta_receber (id_cliente)");
            db.execSQL("CREATE INDEX idx_recebto_x_ctr ON recebimento (id_conta_receber)");
            db.execSQL("ALTER TABLE conta_receber ADD COLUMN desp_cartorio REAL");
        }

        if (oldVersao < 7) {
            // Added without NOT NULL, because SQLite rejects a NOT NULL added column unless it has
            // a non-null default. Existing pedido and pedido_consulta rows get NULL in tipo,
            // whereas onCreate declares pedido.tipo NOT NULL.
            db.execSQL("ALTER TABLE pedido ADD COLUMN tipo INT");
            db.execSQL("ALTER TABLE pedido_consulta ADD COLUMN tipo INT");
        }

        if (oldVersao < 9) {
            // Removes the table that the "< 3" step created; no later step or onCreate brings it
            // back.
            db.execSQL("DROP TABLE preferencias");
        }

        if (oldVersao < 10) {
            db.execSQL("ALTER TABLE cliente ADD COLUMN observacao TEXT");
        }

        if (oldVersao < 11) {
            // SQLite allows adding a column with a REFERENCES clause because its default is NULL.
            // Existing cliente rows get NULL, which the foreign key check ignores.
            db.execSQL("ALTER TABLE cliente ADD COLUMN id_formapag INT REFERENCES formapag ( id_formapag );");
        }

        if (oldVersao < 12) {
            db.execSQL("ALTER TABLE cliente ADD COLUMN ddd INT;");
            db.execSQL("ALTER TABLE cliente ADD COLUMN indicadorie INT;");
        }

        if (oldVersao < 13) {
            // Emptying conta_receber for every empresa before adding saldo means no kept row
            // carries a NULL saldo.
            db.execSQL("DELETE FROM conta_receber");
            db.execSQL("ALTER TABLE conta_receber ADD COLUMN saldo REAL;");
        }

        if (oldVersao < 14) {
            // From here on, most steps only add one or more nullable columns. Rows that existed
            // before each step hold NULL in the new columns until something writes them.
            db.execSQL("ALTER TABLE peditem ADD COLUMN preco_pauta REAL;");
        }

        if (oldVersao < 15) {
            db.execSQL("ALTER TABLE produto ADD COLUMN qtd_estoque REAL;");
        }

        if (oldVersao < 16) {
            db.execSQL("ALTER TABLE representante ADD COLUMN valor_ped_minimo REAL;");
        }

        if (oldVersao < 17) {
            // Creates sarcfg with its three original flags. Steps 18, 22, 24, 29, 34 and 39 add
            // the rest of the columns that onCreate declares at once.
            db.execSQL("CREATE TABLE IF NOT EXISTS sarcfg(" +
                    "    id_sarcfg         INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    id_empresa        INT NOT NULL," +
                    "    bloq_novo_cliente INT," +
                    "    bloq_preco_pedido INT," +
                    "    bloq_desc_pedido  INT," +
                    "    FOREIGN KEY (id_empresa) REFERENCES empresa (id_empresa)" +
                    ");");
        }

        if (oldVersao < 18) {
            // config_ftp and produto_fotos are created with the same definitions onCreate uses,
            // followed by the same two photo indexes.
            db.execSQL("CREATE TABLE config_ftp(" +
                    "    id_config_ftp INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    id_empresa    INT  NOT NULL," +
                    "    servidor      TEXT NOT NULL," +
                    "    usuario       TEXT NOT NULL," +
                    "    porta         INT  NOT NULL," +
                    "    password      TEXT NOT NULL," +
                    "    FOREIGN KEY (id_empresa) REFERENCES empresa(id_empresa)" +
                    ");");


            db.execSQL("CREATE TABLE produto_fotos(" +
                    "      id_produtos_fotos INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "      id_empresa        INT NOT NULL," +
                    "      id_produto        INT NO NULL," +
                    "      ordem             INT NOT NULL," +
                    "      md5               TEXT NOT NULL," +
                    "      FOREIGN KEY (id_empresa) REFERENCES empresa(id_empresa)" +
                    ");");

            db.execSQL("CREATE INDEX idx_produtos_fotos_produto ON produto_fotos (id_empresa, id_produto);");
            db.execSQL("CREATE INDEX idx_produtos_fotos_produto_ord ON produto_fotos (id_empresa, id_produto, ordem);");

            // Depends on the "< 17" step having created sarcfg; running this step first would fail
            // with no such table.
            db.execSQL("ALTER TABLE sarcfg ADD COLUMN ativa_grupost INT;");
            db.execSQL("ALTER TABLE produto ADD COLUMN grupo_st TEXT;");
        }

        if (oldVersao < 19) {
            // desco_perc arrives nullable here while onCreate declares it NOT NULL, so formapag
            // rows that already existed keep NULL in it. The flex columns follow the same rule.
            db.execSQL("ALTER TABLE formapag      ADD COLUMN desco_perc   REAL;");
            db.execSQL("ALTER TABLE representante ADD COLUMN permite_flex INT;");
            db.execSQL("ALTER TABLE representante ADD COLUMN saldo_flex   REAL;");
            db.execSQL("ALTER TABLE pedido        ADD COLUMN permite_flex INT;");
            db.execSQL("ALTER TABLE pedido        ADD COLUMN vl_flex      REAL;");
            db.execSQL("ALTER TABLE peditem       ADD COLUMN vl_flex      REAL;");
        }

        if (oldVersao < 20) {
            db.execSQL("ALTER TABLE pedido ADD COLUMN desconto_p REAL;");
            db.execSQL("ALTER TABLE pedido ADD COLUMN desconto_v REAL;");
        }

        if (oldVersao < 21) {
            db.execSQL("ALTER TABLE cliente ADD COLUMN id_pauta INT;");
            // exclusiva_cliente arrives nullable, whereas onCreate requires it. Pauta rows kept
            // from before this step hold NULL there.
            db.execSQL("ALTER TABLE pauta ADD COLUMN exclusiva_cliente INT;");
        }

        if (oldVersao < 22)
            db.execSQL("ALTER TABLE sarcfg ADD COLUMN ativar_prod_pauta INT;");

        if (oldVersao < 23) {
            db.execSQL("ALTER TABLE produto ADD COLUMN peso REAL;");
            db.execSQL("ALTER TABLE empresa ADD COLUMN id_portador_padrao INT;");
        }

        if (oldVersao < 24) {
            // The tabs and padding in these statements are whitespace to SQLite and do not end up
            // in column names.
            db.execSQL("ALTER TABLE produto \t  ADD COLUMN marca  \t\t\t  TEXT;");
            db.execSQL("ALTER TABLE produto \t  ADD COLUMN classe            \t  TEXT;");
            db.execSQL("ALTER TABLE pedido  \t  ADD COLUMN cod_liberacao     \t  INT;");
            db.execSQL("ALTER TABLE sarcfg  \t  ADD COLUMN dias_bloq_credito \t  INT;");
            db.execSQL("ALTER TABLE produto       ADD COLUMN tx_comissao \t      REAL;");
            db.execSQL("ALTER TABLE produto       ADD COLUMN aliq_ipi \t          REAL;");
            db.execSQL("ALTER TABLE peditem       ADD COLUMN comissao \t          REAL;");
            db.execSQL("ALTER TABLE peditem       ADD COLUMN vl_liquido \t      REAL;");
            db.execSQL("ALTER TABLE representante ADD COLUMN desc_rateio_comissao REAL;");
            db.execSQL("ALTER TABLE representante ADD COLUMN origem_comissao      INT;");
            db.execSQL("ALTER TABLE sarcfg  \t  ADD COLUMN preco_padrao \t  \t  INT;");
            db.execSQL("ALTER TABLE sarcfg  \t  ADD COLUMN preco_com_ipi \t  \t  INT;");
            db.execSQL("ALTER TABLE peditem  \t  ADD COLUMN preco_com_ipi \t  \t  INT;");
            db.execSQL("ALTER TABLE peditem  \t  ADD COLUMN base_ipi  \t  \t      REAL;");
            db.execSQL("ALTER TABLE peditem  \t  ADD COLUMN vl_ipi     \t  \t  REAL;");

            // Creates sticms with a lowercase md5 column, which SQLite treats as the same name as
            // the MD5 declared in onCreate.
            db.execSQL("CREATE TABLE sticms(" +
                    "    id_sticms           INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    id_sticms_erp       INT  NOT NULL," +
                    "    id_empresa          INT  NOT NULL, " +
                    "    id_empresa_erp      INT  NOT NULL," +
                    "    cod_st              INT  NOT NULL," +
                    "    uf                  TEXT NOT NULL," +
                    "    st_especifica       TEXT," +
                    "    contribuinte_icms   INT," +
                    "    perc_bc_icms        REAL," +
                    "    aliq_icms           REAL," +
                    "    modal_bc_icmsst     TEXT," +
                    "    aliq_icmsst         REAL," +
                    "    somar_icmsst_nf     INT," +
                    "    perc_marg_vl_icmsst REAL," +
                    "    md5                 TEXT," +
                    "    FOREIGN KEY (id_empresa) REFERENCES empresa(id_empresa)" +
                    ");");

            db.execSQL("ALTER TABLE peditem  \t  ADD COLUMN base_icmsst  \t      REAL;");
            db.execSQL("ALTER TABLE peditem  \t  ADD COLUMN vl_icmsst     \t  \t  REAL;");
            db.execSQL("ALTER TABLE produto       ADD COLUMN cod_st \t          INT;");
            db.execSQL("ALTER TABLE cliente       ADD COLUMN st_especifica        TEXT;");
            db.execSQL("ALTER TABLE pedido        ADD COLUMN total\t\t          REAL;");
        }

        if (oldVersao < 25)
            db.execSQL("ALTER TABLE produto       ADD COLUMN qtd_volume\t          REAL;");

        if (oldVersao < 26) {
            // Brings peditem_consulta and pedido_consulta up to the pricing and tax columns that
            // peditem and pedido gained earlier.
            db.execSQL("ALTER TABLE peditem_consulta ADD COLUMN preco_pauta    REAL;");
            db.execSQL("ALTER TABLE peditem_consulta ADD COLUMN vl_flex        REAL;");
            db.execSQL("ALTER TABLE peditem_consulta ADD COLUMN comissao       REAL;");
            db.execSQL("ALTER TABLE peditem_consulta ADD COLUMN preco_com_ipi  INT; ");
            db.execSQL("ALTER TABLE peditem_consulta ADD COLUMN base_ipi       REAL;");
            db.execSQL("ALTER TABLE peditem_consulta ADD COLUMN vl_ipi         REAL;");
            db.execSQL("ALTER TABLE peditem_consulta ADD COLUMN base_icmsst    REAL;");
            db.execSQL("ALTER TABLE peditem_consulta ADD COLUMN vl_icmsst      REAL;");
            db.execSQL("ALTER TABLE pedido_consulta  ADD COLUMN permite_flex   INT;");
            db.execSQL("ALTER TABLE pedido_consulta  ADD COLUMN desconto_p     REAL;");
            db.execSQL("ALTER TABLE pedido_consulta  ADD COLUMN desconto_v     REAL;");
            db.execSQL("ALTER TABLE pedido_consulta  ADD COLUMN total          REAL;");
        }

        if (oldVersao < 27) {
            db.execSQL("ALTER TABLE produto       ADD COLUMN lote_multiplo     REAL;");
            db.execSQL("ALTER TABLE produto       ADD COLUMN permite_dif_lote  INT;");
        }

        if (oldVersao < 28)
            db.execSQL("ALTER TABLE peditem_consulta  ADD COLUMN vl_totliq     REAL;");

        if (oldVersao < 29) {
            db.execSQL("ALTER TABLE produto   ADD COLUMN preco_promocional      INT;");
            db.execSQL("ALTER TABLE sarcfg    ADD COLUMN bloq_preco_promocional INT;");
        }

        if (oldVersao < 30) {
            db.execSQL("ALTER TABLE peditem            ADD COLUMN num_oc       TEXT;");
            db.execSQL("ALTER TABLE peditem            ADD COLUMN item_oc      TEXT;");

            db.execSQL("ALTER TABLE peditem_consulta   ADD COLUMN num_oc       TEXT;");
            db.execSQL("ALTER TABLE peditem_consulta   ADD COLUMN item_oc      TEXT;");

            // Clears both consulta tables after their columns change, deleting item rows before
            // their parent rows so no peditem_consulta is left pointing at a removed
            // pedido_consulta.
            db.execSQL("DELETE FROM peditem_consulta;");
            db.execSQL("DELETE FROM pedido_consulta;");
        }

        if (oldVersao < 31) {
            db.execSQL("ALTER TABLE produto   ADD COLUMN desc_ipi_bc            INT;");
            db.execSQL("ALTER TABLE produto   ADD COLUMN tx_desc_lote           REAL;");
        }

        if (oldVersao < 32) {
            db.execSQL("ALTER TABLE pauta_produto ADD COLUMN valor_pauta_icms_st REAL;");
        }

        if (oldVersao < 33) {
            db.execSQL("ALTER TABLE cliente   ADD COLUMN desc_cliente_rede        INT;");
        }

        if (oldVersao < 34) {
            db.execSQL("ALTER TABLE sarcfg   ADD COLUMN bloq_formapag_cliente     INT;");
        }

        if (oldVersao < 35) {
            // The ten pauta columns that onCreate marks NOT NULL arrive nullable here. Pauta rows
            // kept from before this step hold NULL in vl_pedido1 to vl_pedido5, tx_desconto1 to
            // tx_desconto5 and tp_desconto.
            db.execSQL("ALTER TABLE pauta    ADD COLUMN vl_pedido1               REAL;");
            db.execSQL("ALTER TABLE pauta    ADD COLUMN vl_pedido2               REAL;");
            db.execSQL("ALTER TABLE pauta    ADD COLUMN vl_pedido3               REAL;");
            db.execSQL("ALTER TABLE pauta    ADD COLUMN vl_pedido4               REAL;");
            db.execSQL("ALTER TABLE pauta    ADD COLUMN vl_pedido5               REAL;");
            db.execSQL("ALTER TABLE pauta    ADD COLUMN tx_desconto1             REAL;");
            db.execSQL("ALTER TABLE pauta    ADD COLUMN tx_desconto2             REAL;");
            db.execSQL("ALTER TABLE pauta    ADD COLUMN tx_desconto3             REAL;");
            db.execSQL("ALTER TABLE pauta    ADD COLUMN tx_desconto4             REAL;");
            db.execSQL("ALTER TABLE pauta    ADD COLUMN tx_desconto5             REAL;");
            db.execSQL("ALTER TABLE pauta    ADD COLUMN tp_desconto               INT;");
        }

        if (oldVersao < 36) {
            db.execSQL("ALTER TABLE produto  ADD COLUMN id_prodvinc               INT;");
        }

        if (oldVersao < 37) {
            db.execSQL("ALTER TABLE cliente   ADD COLUMN ctr_vencido        INT;");
            db.execSQL("ALTER TABLE cliente   ADD COLUMN inativo            INT;");
            db.execSQL("ALTER TABLE formapag  ADD COLUMN vl_ped_min         REAL;");
        }

        if (oldVersao < 38) {
            db.execSQL("ALTER TABLE empresa   ADD COLUMN sistema        TEXT;");
        }

        if (oldVersao < 39) {
            db.execSQL("ALTER TABLE sarcfg   ADD COLUMN bloq_limite_credito   INT;");
            db.execSQL("ALTER TABLE cliente  ADD COLUMN limite_credito        INT;");

            db.execSQL("ALTER TABLE formapag ADD COLUMN libera_credito        INT;");
        }

        if (oldVersao < 40) {
            // NOT NULL on an added column is accepted only with a non-null default. DEFAULT 0
            // fills every existing empresa row with 0. onCreate declares both columns NOT NULL
            // without a default, so inserts on new installs must supply them.
            db.execSQL("ALTER TABLE empresa ADD COLUMN id_empresa_prod INT NOT NULL DEFAULT 0;");
            db.execSQL("ALTER TABLE empresa ADD COLUMN id_empresa_grup INT NOT NULL DEFAULT 0;");
        }

        if (oldVersao < 41) {
            // DEFAULT 0 gives existing formapag rows 0 instead of NULL, matching the default
            // onCreate declares.
            db.execSQL("ALTER TABLE formapag ADD COLUMN tx_acrescimo REAL DEFAULT 0;");
        }

        if (oldVersao < 42) {
            // Existing pedido rows get 0 in vl_acrescimo, the same default onCreate gives new
            // rows.
            db.execSQL("ALTER TABLE pedido ADD COLUMN vl_acrescimo REAL DEFAULT 0;");
        }

        if (oldVersao < 43) {
            // Existing pedido_consulta rows get 0 in vl_acrescimo, matching onCreate.
            db.execSQL("ALTER TABLE pedido_consulta ADD COLUMN vl_acrescimo REAL DEFAULT 0;");
        }

        if (oldVersao < 44) {
            // IF NOT EXISTS lets this step pass whether or not the table is already present.
            db.execSQL("CREATE TABLE IF NOT EXISTS cliente_contato(" +
                    "    id_contato  INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    id_cliente  INTEGER NOT NULL," +
                    "    id_empresa  INTEGER NOT NULL," +
                    "    nome        TEXT," +
                    "    whatsapp    TEXT" +
                    ");");
        }

        if (oldVersao < 45) {
            db.execSQL("PRAGMA foreign_keys = OFF;");
            // Removes items before their pedido_consulta parents, so no item row is left
            // referencing a deleted parent.
            db.execSQL("DELETE FROM peditem_consulta;");
            db.execSQL("DELETE FROM pedido_consulta;");
            db.execSQL("PRAGMA foreign_keys = ON;");

            // Sets ultima_atualizacao on every empresa row to julianday() of a fixed early day,
            // which SQLite stores as a REAL Julian day number rather than as text.
            db.execSQL("UPDATE empresa SET ultima_atualizacao = julianday('2000-01-01');");
        }

        if (oldVersao < 46) {
            // Same definition as in onCreate. IF NOT EXISTS makes the step harmless if the table
            // is already present.
            db.execSQL("CREATE TABLE IF NOT EXISTS descpromo (" +
                    "    id_descpromo         INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    id_empresa           INT     NOT NULL," +
                    "    id_erp               INT     NOT NULL," +
                    "    codigo               INT     NOT NULL," +
                    "    descricao            TEXT    NOT NULL," +
                    "    dt1                  DATE    NOT NULL," +
                    "    dt2                  DATE    NOT NULL," +
                    "    id_produto           INT," +
                    "    id_cliente           INT," +
                    "    grupo_rede           TEXT," +
                    "    id_subgrupo          INT," +
                    "    tx_desconto          REAL    NOT NULL," +
                    "    aplic_desc_promocao  INT     NOT NULL DEFAULT 0," +
                    "    vl_min_pedido        REAL," +
                    "    qtd_minima           REAL    NOT NULL DEFAULT 0," +
                    "    dt_atual             DATE    NOT NULL," +
                    "    md5                  TEXT    NOT NULL," +
                    "    FOREIGN KEY ( id_empresa ) REFERENCES empresa ( id_empresa )," +
                    "    UNIQUE ( id_empresa, id_erp ) ON CONFLICT ABORT" +
                    ");");
        }

        if (oldVersao < 47) {
            // Existing produto and pedido rows get NULL in vol_m3 and total_m3 until they are
            // written.
            db.execSQL("ALTER TABLE produto ADD COLUMN vol_m3   REAL;");
            db.execSQL("ALTER TABLE pedido  ADD COLUMN total_m3 REAL;");
        }

        if (oldVersao < 48) {
            // DEFAULT 0 gives existing pauta_produto rows 0, matching onCreate. Unlike onCreate,
            // the column is not NOT NULL, so an explicit NULL can still be stored on upgraded
            // devices.
            db.execSQL("ALTER TABLE pauta_produto ADD COLUMN preco_promocional INT DEFAULT 0;");
        }

        if (oldVersao < 49) {
            // Last step, matching dbVersao 49. The next schema change needs a "< 50" block here,
            // the same change in onCreate and dbVersao raised to 50. Existing pauta rows get 0
            // from the default.
            db.execSQL("ALTER TABLE pauta ADD COLUMN bloq_descontos INT DEFAULT 0;");
        }
    }
}
