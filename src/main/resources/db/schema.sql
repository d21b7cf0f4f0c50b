-- The host program's local database (MariaDB): the tables and columns that the code names.
CREATE TABLE IF NOT EXISTS objects (
  oid VARCHAR(40) PRIMARY KEY,
  obj_code VARCHAR(40),
  obj_name VARCHAR(200),
  is_sync CHAR(1)
);
CREATE TABLE IF NOT EXISTS vhf (
  oid VARCHAR(40) PRIMARY KEY,
  e_oid VARCHAR(40),
  vhf_ser VARCHAR(20),
  vhf_nom VARCHAR(20),
  vhf_date VARCHAR(14),
  sel_voen VARCHAR(20),
  bay_voen VARCHAR(20),
  deq_ser VARCHAR(20),
  deq_nom VARCHAR(20),
  state CHAR(1),
  del_status CHAR(1),
  vhf_type CHAR(1),
  read_status CHAR(1),
  cemi DECIMAL(18,2),
  mebleg DECIMAL(18,2),
  cemi2 DECIMAL(18,2),
  edv_celb_edilen DECIMAL(18,2),
  edv_celb_edilmeyen DECIMAL(18,2),
  sifir_derece DECIMAL(18,2),
  edv DECIMAL(18,2),
  xidmet_mebleg DECIMAL(18,2),
  des TEXT,
  des2 TEXT,
  is_sync CHAR(1),
  sync_date VARCHAR(14)
);
CREATE TABLE IF NOT EXISTS vhf_detail (
  oid VARCHAR(40) PRIMARY KEY,
  vhf_oid VARCHAR(40),
  mal_adi VARCHAR(500),
  mal_kodu VARCHAR(40),
  olcu_vahidi VARCHAR(40),
  miqdar VARCHAR(20),
  buraxilis_qiymeti VARCHAR(20),
  cemi VARCHAR(20),
  derece VARCHAR(20),
  mebleg VARCHAR(20),
  cemi2 VARCHAR(20),
  edv_celb_edilen VARCHAR(20),
  edv_celb_edilmeyen VARCHAR(20),
  sifir_derece VARCHAR(20),
  edv VARCHAR(20),
  xidmet_mebleg VARCHAR(20),
  state CHAR(1),
  detail_status CHAR(1)
);
CREATE TABLE IF NOT EXISTS vhf_read_list (
  vhf_ser VARCHAR(20),
  vhf_nom VARCHAR(20)
);
CREATE TABLE IF NOT EXISTS tax_payer (
  oid VARCHAR(40) PRIMARY KEY,
  voen VARCHAR(20),
  payer_name VARCHAR(200),
  payer_type CHAR(1),
  state CHAR(1)
);
CREATE TABLE IF NOT EXISTS aktlar (
  vhf_no VARCHAR(40),
  akt_date VARCHAR(14),
  dep_date VARCHAR(14),
  akt_amount DECIMAL(18,2),
  dep_amount DECIMAL(18,2),
  state INT
);
