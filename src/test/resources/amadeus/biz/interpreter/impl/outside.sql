-- Master data of OutsideOverAsqlTest (organization 54): terminal 1 on ACF 'ACF54', waiter 1 with
-- PIN 1111, article 10 at 3.50 (millionths), finance type 30 paid with the gift card service
-- (provider 1, its address is set by the test), the Datev interface 7 mapping all sales to account
-- 8400, the central's user 'zentrale' whose group may replicate VATs, finance type 31 paid by MACX
-- chip (provider 2, its port is set by the test), the Kost interface 8 (cost centre K1 sold at
-- site 0, menu card 0) with the meccode 'Speisen' whose lowest article 11 lends new Kost articles
-- their settings, and the GastroBook device 9 (its type as the update routine adds it; inactive, so
-- that the start does not schedule its timer before the test gives it the stand-in's address).
INSERT INTO NaturalPersons (id, organization_id, number, name, last_name) VALUES (1, 54, 1, 'Anna', 'Kellner');
INSERT INTO NaturalPersonPins (organization_id, person_id, pin, type) VALUES (54, 1, MD5('1111'), 'WAITER');
INSERT INTO WaiterRoles (id, organization_id, number, name, parameters) VALUES (1, 54, 1, 'Service', 'PAYMENT_ALLOWED,NONE,Y\nTABLE_INPUT_ALLOWED,NONE,Y\nPLU_ALLOWED,NONE,Y\n');
INSERT INTO Waiters (id, organization_id, number, name, person_id, waiterrole_id, drawer) VALUES (1, 54, 1, 'Anna', 1, 1, 1);
INSERT INTO Terminals (id, organization_id, number, name, acf_id, terminaltype_id, serial_number, waiterlogin_mode, terminallogin_mode, profile_id, waiter_id, alias_id, parameters) VALUES (1, 54, 1, 'Kasse 1', 0, 2, '1', 'PIN', 'AUTO', (SELECT id FROM OperationsProfiles WHERE number = 1), 0, 0, 'PERMITTED_WAITERS,NONE,*\n');
INSERT INTO Vats (id, organization_id, number, name, factor, label) VALUES (1, 54, 1, '20 %', 2000, 'A');
INSERT INTO SalesArticles (id, organization_id, number, name, detailcategory_id, meccode_id, type, use_netto) VALUES (10, 54, 10, 'Bier', 0, 0, 'MAIN', 'N');
INSERT INTO SalesArticlePrices (organization_id, article_id, menucard_id, site_id, vat1_id, price1) VALUES (54, 10, 0, 0, 1, 3500000);
INSERT INTO amadeus.GlobalAcfs (id, code, name, organization_id, maxconn) VALUES (54, 'ACF54', 'ACF 54', 54, 5);
UPDATE AcfInstances SET global_acf = 54 WHERE id = 0;
INSERT INTO FinancialServiceProviders (id, organization_id, number, name, type, params) VALUES (1, 54, 1, 'Geschenkkarte', 'VOUCHER', 'vtype=ENGELHORN\nuser=shop\npasswort=secret\nstorenumber=1\n');
INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute) VALUES (30, 54, 30, 'Geschenkkarte', 20, -1, 100000000, 0);
INSERT INTO FinancialServiceProviderAssociation (financetype_id, organization1_id, financialserviceprovider_id, organization2_id) VALUES (30, 54, 1, 54);
INSERT INTO PeripheralEquipmentDevices (id, organization_id, number, name, acf_id, peripheralequipmentdevicetype_id) VALUES (7, 54, 7, 'Datev', 0, 8);
INSERT INTO AccountingMappings (organization_id, account, financecategory, interface_id, number, selector, site, vat) VALUES (54, '8400', 0, 7, 0, 'CATEGORY', 0, 0);
CREATE TABLE IF NOT EXISTS GroupPermissions (id INTEGER NOT NULL AUTO_INCREMENT, version INTEGER DEFAULT 0, organization_id INTEGER NOT NULL, name VARCHAR(64) NOT NULL, number INTEGER NOT NULL, group_id INTEGER NOT NULL, PRIMARY KEY (id, organization_id)) Engine=InnoDB;
INSERT INTO Groups (id, organization_id, number, name) VALUES (1, 54, 1, 'Zentrale');
INSERT INTO Users (id, organization_id, number, name, username, password, group_id) VALUES (1, 54, 1, 'Zentrale', 'zentrale', 'geheim', 1);
INSERT INTO GroupPermissions (organization_id, name, number, group_id) VALUES (54, 'vat', 1, 1);
INSERT INTO FinancialServiceProviders (id, organization_id, number, name, type, params) VALUES (2, 54, 2, 'Chip', 'MACX', 'urlvoucher=127.0.0.1\nstorenumber=1\nsourceId=1\nnameSys=Kasse\nserverPort=0\n');
INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute) VALUES (31, 54, 31, 'Chip', 20, -1, 100000000, 0);
INSERT INTO FinancialServiceProviderAssociation (financetype_id, organization1_id, financialserviceprovider_id, organization2_id) VALUES (31, 54, 2, 54);
INSERT INTO MecCodes (id, organization_id, number, name) VALUES (5, 54, 5, 'Speisen');
INSERT INTO SalesArticles (id, organization_id, number, name, detailcategory_id, meccode_id, financetype_id, type, use_netto) VALUES (11, 54, 11, 'Suppe', 0, 5, 1, 'MAIN', 'N');
INSERT INTO SalesArticlePrices (organization_id, article_id, menucard_id, site_id, vat1_id, price1, price_per_unit, price_fixed, preparation_time, bon_delay, controlling_time) VALUES (54, 11, 0, 0, 1, 4000000, 0, 0, 0, 0, 0);
INSERT INTO PeripheralEquipmentDevices (id, organization_id, number, name, acf_id, peripheralequipmentdevicetype_id, parameters) VALUES (8, 54, 8, 'Kost', 0, 20, 'lastModifiedDateStamm=0,lastModifiedDateZuordnung=0,Anzahl=1,site_1=0,kostenstelle_1=K1,menucard_1=0,');
INSERT INTO amadeus.PeripheralEquipmentTypes (id, number, name, pet_category, category, swtype) VALUES (21, 21, 'BOOK', 'SOFTWARE_INTERFACE', 'SERVER', 'BOOK');
INSERT INTO PeripheralEquipmentDevices (id, organization_id, number, name, acf_id, peripheralequipmentdevicetype_id, is_active) VALUES (9, 54, 9, 'GastroBook', 0, 21, 'N');
