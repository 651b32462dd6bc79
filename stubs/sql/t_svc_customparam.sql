-- The base database's custom parameter table that PDMModelCompare reads (kd_developversion).
CREATE TABLE t_svc_customparam (
fnumber VARCHAR(100) NOT NULL PRIMARY KEY,
fvalue VARCHAR(255)
);
