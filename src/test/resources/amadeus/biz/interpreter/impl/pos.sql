-- Master data of the point-of-sale test (organization 7): terminal 1 (APOS, PIN login, opened
-- on start), waiter 1 with PIN 1111 and a role that may book and pay, article 10 at 3.50
-- (amounts in millionths, as "Decimal Places" .6 reads them).
INSERT INTO NaturalPersons (id, organization_id, number, name, last_name) VALUES (1, 7, 1, 'Anna', 'Kellner');
INSERT INTO NaturalPersonPins (organization_id, person_id, pin, type) VALUES (7, 1, MD5('1111'), 'WAITER');
INSERT INTO WaiterRoles (id, organization_id, number, name, parameters) VALUES (1, 7, 1, 'Service', 'PAYMENT_ALLOWED,NONE,Y\nTABLE_INPUT_ALLOWED,NONE,Y\nPLU_ALLOWED,NONE,Y\n');
INSERT INTO Waiters (id, organization_id, number, name, person_id, waiterrole_id, drawer) VALUES (1, 7, 1, 'Anna', 1, 1, 1);
INSERT INTO Terminals (id, organization_id, number, name, acf_id, terminaltype_id, serial_number, waiterlogin_mode, terminallogin_mode, profile_id, waiter_id, alias_id, parameters) VALUES (1, 7, 1, 'Kasse 1', 0, 2, '1', 'PIN', 'AUTO', (SELECT id FROM OperationsProfiles WHERE number = 1), 0, 0, 'PERMITTED_WAITERS,NONE,*\n');
INSERT INTO Vats (id, organization_id, number, name, factor, label) VALUES (1, 7, 1, '20 %', 2000, 'A');
INSERT INTO SalesArticles (id, organization_id, number, name, detailcategory_id, meccode_id, type, use_netto) VALUES (10, 7, 10, 'Bier', 0, 0, 'MAIN', 'N');
INSERT INTO SalesArticlePrices (organization_id, article_id, menucard_id, site_id, vat1_id, price1) VALUES (7, 10, 0, 0, 1, 3500000);
