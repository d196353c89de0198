-- Tables of the master schema: licence modules.
CREATE TABLE LicenceModules (id integer not null auto_increment, organization_id integer not null, category varchar(255), serial_number longtext, type integer default 0 not null, version integer default 0, primary key (id, organization_id)) engine=InnoDB;
