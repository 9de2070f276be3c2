-- Datos de ejemplo del ERP
INSERT INTO version (ver_id, ver_version) VALUES (1, '5-23112023');

INSERT INTO sucursales (suc_id, suc_nombre) VALUES (1, 'SUCURSAL CENTRO');

INSERT INTO sucursal_terminales (suct_id, suc_id, suct_numero, suct_letra, suct_observaciones) VALUES
  (1, 1, 3, 'A', 'CAJA PRINCIPAL'),
  (2, 1, 4, 'B', '');

INSERT INTO almacenes (alm_id, suc_id, alm_nombre) VALUES
  (1, 1, 'ALMACEN GENERAL'),
  (2, 1, 'BODEGA');

-- Ana y Luis pueden hacer inventarios; Pedro no
INSERT INTO usuarios (usu_id, usu_nombre, usu_password) VALUES
  (1, 'ANA', '1234'),
  (2, 'LUIS', 'abcd'),
  (3, 'PEDRO', '0000');

INSERT INTO usuario_permisos (usu_id, per_nombre) VALUES
  (1, 'hacerinventarios'),
  (2, 'hacerinventarios');

INSERT INTO articulos (art_id, art_codigo, art_codigoalterno, art_nombre) VALUES
  (1, 'TOR001', '7501000000011', 'TORNILLO HEXAGONAL 1/4'),
  (2, 'TOR002', '7501000000028', 'TORNILLO PARA MADERA 1 1/2'),
  (3, 'TUE001', '7501000000035', 'TUERCA HEXAGONAL 1/4'),
  (4, 'CLA001', '7501000000042', 'CLAVO ESTANDAR 2'),
  (5, 'MAR001', '7501000000059', 'MARTILLO DE UNA 16 OZ'),
  (6, 'DES001', NULL, 'DESARMADOR PLANO 6');

-- El artículo 6 no tiene existencia
INSERT INTO existencias (alm_id, art_id, exi_existencia) VALUES
  (1, 1, 150),
  (1, 2, 80.5),
  (1, 3, 200),
  (1, 4, 1000),
  (1, 5, 12),
  (2, 1, 40);

-- Inventario anterior, de hace dos días
INSERT INTO inventarios (inv_id, alm_id, usu_id, inv_motivo, inv_fecha) VALUES
  (12345, 1, 1, 'CONTEO MENSUAL', NOW(3) - INTERVAL 2 DAY);

INSERT INTO inventarios_detalle (inv_id, art_id, invd_operacion, invd_cantidad, invd_existencia, invd_conteo) VALUES
  (12345, 1, 1, 10, 140, 150),
  (12345, 5, 3, 12, 15, 12);

-- Licencia vencida
INSERT INTO licencias (lic_numcliente, suc_id, lic_vigencia) VALUES ('1001', 1, '2024-01-31');
