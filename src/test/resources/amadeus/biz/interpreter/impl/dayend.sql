-- Master data of DayEndInterfacesOverAsqlTest (organization 56): terminals 1 and 2 on ACF 'ACF56', waiter 1
-- with PIN 1111, article 10 at 3.50 (millionths), the interfaces ProAlpha 8, Delegate 9 and the
-- hotel 11 (type Velox) on that ACF, the central's user 'zentrale' (group 1, with the revenue data permission)
-- and the user 'aushilfe' without a group.
INSERT INTO NaturalPersons (id, organization_id, number, name, last_name) VALUES (1, 56, 1, 'Anna', 'Kellner');
INSERT INTO NaturalPersonPins (organization_id, person_id, pin, type) VALUES (56, 1, MD5('1111'), 'WAITER');
INSERT INTO WaiterRoles (id, organization_id, number, name, parameters) VALUES (1, 56, 1, 'Service', 'PAYMENT_ALLOWED,NONE,Y\nTABLE_INPUT_ALLOWED,NONE,Y\nPLU_ALLOWED,NONE,Y\nWR_DAYENDCLOSING_ALLOWED,NONE,Y\n');
INSERT INTO Waiters (id, organization_id, number, name, person_id, waiterrole_id, drawer) VALUES (1, 56, 1, 'Anna', 1, 1, 1);
INSERT INTO Terminals (id, organization_id, number, name, acf_id, terminaltype_id, serial_number, waiterlogin_mode, terminallogin_mode, profile_id, waiter_id, alias_id, parameters) VALUES (1, 56, 1, 'Kasse 1', 0, 2, '1', 'PIN', 'AUTO', (SELECT id FROM OperationsProfiles WHERE number = 1), 0, 0, 'PERMITTED_WAITERS,NONE,*\n'), (2, 56, 2, 'Kasse 2', 0, 2, '2', 'PIN', 'AUTO', (SELECT id FROM OperationsProfiles WHERE number = 1), 0, 0, 'PERMITTED_WAITERS,NONE,*\n');
INSERT INTO Vats (id, organization_id, number, name, factor, label) VALUES (1, 56, 1, '20 %', 20000000, 'A');
INSERT INTO SalesArticles (id, organization_id, number, name, detailcategory_id, meccode_id, type, use_netto) VALUES (10, 56, 10, 'Bier', 0, 0, 'MAIN', 'N');
INSERT INTO SalesArticlePrices (organization_id, article_id, menucard_id, site_id, vat1_id, price1) VALUES (56, 10, 0, 0, 1, 3500000);
INSERT INTO amadeus.GlobalAcfs (id, code, name, organization_id, maxconn) VALUES (56, 'ACF56', 'ACF 56', 56, 5);
UPDATE AcfInstances SET global_acf = 56 WHERE id = 0;
INSERT INTO PeripheralEquipmentDevices (id, organization_id, number, name, acf_id, peripheralequipmentdevicetype_id) VALUES (8, 56, 8, 'ProAlpha', 0, 10), (9, 56, 9, 'Delegate', 0, 11), (11, 56, 11, 'Hotel', 0, 12);
INSERT INTO Groups (id, organization_id, number, name) VALUES (1, 56, 1, 'Zentrale');
INSERT INTO Users (id, organization_id, number, name, username, password, group_id) VALUES (1, 56, 1, 'Zentrale', 'zentrale', 'geheim', 1), (2, 56, 2, 'Aushilfe', 'aushilfe', 'geheim', 0);
INSERT INTO GroupPermissions (organization_id, name, number, group_id) VALUES (56, 'revenuedata', 22, 1);
