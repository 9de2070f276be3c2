-- Tablas mínimas del ERP que lee y escribe la app (MariaDB/MySQL)
CREATE TABLE version (
  ver_id INT PRIMARY KEY,
  ver_version VARCHAR(20) NOT NULL
);

CREATE TABLE sucursales (
  suc_id INT PRIMARY KEY,
  suc_nombre VARCHAR(100) NOT NULL
);

CREATE TABLE sucursal_terminales (
  suct_id INT PRIMARY KEY,
  suc_id INT NOT NULL,
  suct_numero INT NOT NULL,
  suct_letra VARCHAR(5) NOT NULL,
  suct_observaciones VARCHAR(100) NOT NULL DEFAULT '',
  FOREIGN KEY (suc_id) REFERENCES sucursales (suc_id)
);

CREATE TABLE almacenes (
  alm_id INT PRIMARY KEY,
  suc_id INT NOT NULL,
  alm_nombre VARCHAR(100) NOT NULL,
  FOREIGN KEY (suc_id) REFERENCES sucursales (suc_id)
);

CREATE TABLE usuarios (
  usu_id INT PRIMARY KEY,
  usu_nombre VARCHAR(100) NOT NULL,
  usu_password VARCHAR(100) NOT NULL
);

CREATE TABLE usuario_permisos (
  usu_id INT NOT NULL,
  per_nombre VARCHAR(50) NOT NULL,
  PRIMARY KEY (usu_id, per_nombre),
  FOREIGN KEY (usu_id) REFERENCES usuarios (usu_id)
);

CREATE TABLE articulos (
  art_id INT PRIMARY KEY,
  art_codigo VARCHAR(50) NOT NULL,
  art_codigoalterno VARCHAR(50),
  art_nombre VARCHAR(200) NOT NULL
);

CREATE TABLE existencias (
  alm_id INT NOT NULL,
  art_id INT NOT NULL,
  exi_existencia DECIMAL(12,3) NOT NULL,
  PRIMARY KEY (alm_id, art_id),
  FOREIGN KEY (alm_id) REFERENCES almacenes (alm_id),
  FOREIGN KEY (art_id) REFERENCES articulos (art_id)
);

CREATE TABLE inventarios (
  inv_id INT AUTO_INCREMENT PRIMARY KEY,
  alm_id INT NOT NULL,
  usu_id INT NOT NULL,
  inv_motivo VARCHAR(200) NOT NULL,
  inv_fecha DATETIME(3) NOT NULL,
  FOREIGN KEY (alm_id) REFERENCES almacenes (alm_id),
  FOREIGN KEY (usu_id) REFERENCES usuarios (usu_id)
);

-- invd_operacion: 1 Sumar, 2 Restar, 3 Sustituir
CREATE TABLE inventarios_detalle (
  invd_id INT AUTO_INCREMENT PRIMARY KEY,
  inv_id INT NOT NULL,
  art_id INT NOT NULL,
  invd_operacion INT NOT NULL,
  invd_cantidad DECIMAL(12,3) NOT NULL,
  invd_existencia DECIMAL(12,3) NOT NULL,
  invd_conteo DECIMAL(12,3) NOT NULL,
  FOREIGN KEY (inv_id) REFERENCES inventarios (inv_id),
  FOREIGN KEY (art_id) REFERENCES articulos (art_id)
);

-- Licencia de la app por número de cliente y sucursal
CREATE TABLE licencias (
  lic_numcliente VARCHAR(20) NOT NULL,
  suc_id INT NOT NULL,
  lic_vigencia DATE NOT NULL,
  PRIMARY KEY (lic_numcliente, suc_id),
  FOREIGN KEY (suc_id) REFERENCES sucursales (suc_id)
);
