SET FOREIGN_KEY_CHECKS=0;
-- Tables of the master schema: global users, ACFs and their connections, permission subjects.
CREATE TABLE GlobalAcfConnections (id integer not null auto_increment, organization_id integer not null, globalacf_id integer default 0 not null, last_activity bigint default 0, opened bigint default 0, status varchar(255), version integer default 0, primary key (id, organization_id)) engine=InnoDB;
CREATE TABLE GlobalAcfs (id integer not null auto_increment, code longtext default '' not null, description longtext, ip_addr longtext, maxconn integer default 0 not null, name longtext, online integer default 0 not null, organization_id integer default 0 not null, pendtan longtext, tan longtext, version integer default 0, primary key (id)) engine=InnoDB;
CREATE TABLE GlobalUsers (id integer not null auto_increment, organization_id integer not null, name longtext default '' not null, password longtext default '' not null, username longtext default '' not null, version integer default 0, primary key (id, organization_id)) engine=InnoDB;
CREATE TABLE PermissionSubjects (id integer not null auto_increment, classname longtext default '' not null, type integer default 0 not null, name longtext default '' not null, primary key (id)) engine=InnoDB;
CREATE TABLE ServicePermissionSubjectActions (id integer not null auto_increment, serviceaction longtext default '' not null, permissionsubject_id integer, primary key (id)) engine=InnoDB;
ALTER TABLE GlobalAcfs ADD CONSTRAINT UK_babyk89yfqh0xb5gpvppxe1j2 UNIQUE (id, organization_id);
