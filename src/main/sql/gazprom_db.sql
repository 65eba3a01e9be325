-- Asset database gazprom_db.db (read by databases/DataSqlite.kt and services/*.kt).
-- Schema after the reads in the code, the rows are a small sample written for this project.
-- Column names are case-sensitive for the cursor reads. Do not add NAME/GUID/DATA/fk_NOTES_ID to
-- CATEGORIES_QUESTION, NUM/fk_CATEGORIES_ID to QUESTIONS, GUID to ANSWERS, fk_THEMES_ID/QUESTION_COUNT
-- to LOGICS: "SELECT QUESTIONS._ID as QID, * ..." and unqualified names rely on that.
CREATE TABLE BLOCKS (_ID INTEGER PRIMARY KEY, NAME TEXT NOT NULL);
CREATE TABLE HEADERS (_ID INTEGER PRIMARY KEY, NAME TEXT NOT NULL);
CREATE TABLE CATEGORIES (_ID INTEGER PRIMARY KEY, GUID TEXT NOT NULL UNIQUE, NAME TEXT NOT NULL,
  SHORT_NAME TEXT NOT NULL, TYPE_NAME TEXT, DOUBLE_NUM REAL NOT NULL,
  fk_BLOCKS_ID INTEGER REFERENCES BLOCKS(_ID), fk_HEADERS_ID INTEGER REFERENCES HEADERS(_ID),
  IS_ACTUAL INTEGER NOT NULL DEFAULT 1, THEME_EXIST INTEGER NOT NULL DEFAULT 0, IS_DEFAULT INTEGER NOT NULL DEFAULT 0);
CREATE TABLE THEMES (_ID INTEGER PRIMARY KEY, GUID TEXT NOT NULL UNIQUE, NUM INTEGER NOT NULL, NAME TEXT NOT NULL);
CREATE TABLE LOGIC_THEMES (_ID INTEGER PRIMARY KEY, GUID TEXT NOT NULL UNIQUE, NUM INTEGER NOT NULL, NAME TEXT NOT NULL);
CREATE TABLE LINKS (_ID INTEGER PRIMARY KEY, NAME TEXT NOT NULL, SMALL_NAME TEXT NOT NULL, LINK TEXT NOT NULL);
CREATE TABLE NOTES (_ID INTEGER PRIMARY KEY, NAME TEXT NOT NULL, DATA TEXT, fk_LINKS_ID INTEGER REFERENCES LINKS(_ID));
-- DATA: image name, shown from assets/img/<DATA>.png, fk_NOTES_ID 0 = no note.
-- fk_THEMES_ID / fk_LOGIC_THEMES_ID here are read only by unused code (services/ThemesAndMarathon.kt), the used copies are in CATEGORIES_QUESTION.
CREATE TABLE QUESTIONS (_ID INTEGER PRIMARY KEY, GUID TEXT NOT NULL UNIQUE, NAME TEXT NOT NULL, DATA TEXT,
  fk_NOTES_ID INTEGER NOT NULL DEFAULT 0, fk_THEMES_ID INTEGER NOT NULL DEFAULT 0, fk_LOGIC_THEMES_ID INTEGER NOT NULL DEFAULT 0);
CREATE TABLE ANSWERS (_ID INTEGER PRIMARY KEY, fk_QUESTIONS_ID INTEGER NOT NULL REFERENCES QUESTIONS(_ID),
  NUM INTEGER NOT NULL, NAME TEXT NOT NULL, IS_TRUE INTEGER NOT NULL DEFAULT 0);
-- NUM runs 1..N without gaps per category, and each theme's questions have contiguous NUMs (tickets, educate).
CREATE TABLE CATEGORIES_QUESTION (_ID INTEGER PRIMARY KEY, fk_CATEGORIES_ID INTEGER NOT NULL REFERENCES CATEGORIES(_ID),
  fk_QUESTIONS_ID INTEGER NOT NULL REFERENCES QUESTIONS(_ID), NUM INTEGER NOT NULL,
  fk_THEMES_ID INTEGER NOT NULL REFERENCES THEMES(_ID), fk_LOGIC_THEMES_ID INTEGER NOT NULL REFERENCES LOGIC_THEMES(_ID));
CREATE TABLE LOGICS (_ID INTEGER PRIMARY KEY, fk_CATEGORIES_ID INTEGER NOT NULL REFERENCES CATEGORIES(_ID),
  NAME TEXT NOT NULL, ERRORS INTEGER NOT NULL);
-- fk_THEMES_ID holds a LOGIC_THEMES._ID (compared with CATEGORIES_QUESTION.fk_LOGIC_THEMES_ID).
CREATE TABLE LOGIC_LINKS (_ID INTEGER PRIMARY KEY, fk_LOGICS_ID INTEGER NOT NULL REFERENCES LOGICS(_ID),
  fk_THEMES_ID INTEGER NOT NULL, QUESTION_COUNT INTEGER NOT NULL);
CREATE TABLE EDUCATE (_ID INTEGER PRIMARY KEY, fk_CATEGORIES_ID INTEGER NOT NULL, fk_THEMES_ID INTEGER NOT NULL,
  STAGE INTEGER NOT NULL, QUESTION_COUNT INTEGER NOT NULL);

INSERT INTO BLOCKS (_ID, NAME) VALUES (1, 'пример 1.0');
INSERT INTO HEADERS (_ID, NAME) VALUES (1, 'Частная охрана'), (2, 'Прежние программы');
-- cat-1 is the default category, cat-2 has no themes, cat-3 is outdated and has no exam rules (no LOGICS row).
INSERT INTO CATEGORIES (_ID, GUID, NAME, SHORT_NAME, TYPE_NAME, DOUBLE_NUM, fk_BLOCKS_ID, fk_HEADERS_ID, IS_ACTUAL, THEME_EXIST, IS_DEFAULT) VALUES
(1, 'cat-1', 'Частный охранник 4 разряда', 'Охранник 4 разряда', 'Периодическая проверка', 1.0, 1, 1, 1, 1, 1),
(2, 'cat-2', 'Частный охранник 6 разряда', 'Охранник 6 разряда', NULL, 2.0, 1, 1, 1, 0, 0),
(3, 'cat-3', 'Охранник, прежняя программа', 'Прежняя программа', 'Устаревшая программа', 3.0, 1, 2, 0, 1, 0);
INSERT INTO THEMES (_ID, GUID, NUM, NAME) VALUES
(1, 'thm-1', 1, 'Правовые основы'),
(2, 'thm-2', 2, 'Специальные средства и оружие'),
(3, 'thm-3', 3, 'Общие вопросы'),
(4, 'thm-4', 4, 'Прежние правила');
INSERT INTO LOGIC_THEMES (_ID, GUID, NUM, NAME) VALUES
(1, 'lth-1', 1, 'Знание правил'),
(2, 'lth-2', 2, 'Действия на посту');
INSERT INTO LINKS (_ID, NAME, SMALL_NAME, LINK) VALUES
(1, 'Статья 37 УК РФ о необходимой обороне. Открыть текст закона?', 'УК РФ ст. 37', 'https://pravo.gov.ru/');
INSERT INTO NOTES (_ID, NAME, DATA, fk_LINKS_ID) VALUES
(1, 'Необходимая оборона', 'УК РФ, статья 37', 1);
-- Q: (_ID, GUID, NAME, DATA, fk_NOTES_ID, fk_THEMES_ID, fk_LOGIC_THEMES_ID), theme columns copy the first CATEGORIES_QUESTION row
INSERT INTO QUESTIONS (_ID, GUID, NAME, DATA, fk_NOTES_ID, fk_THEMES_ID, fk_LOGIC_THEMES_ID) VALUES
(1, 'q-001', 'Какой документ подтверждает правовой статус частного охранника?', NULL, 0, 1, 1),
(2, 'q-002', 'С какого возраста гражданин может получить статус частного охранника?', NULL, 0, 1, 2),
(3, 'q-003', 'Обязан ли охранник предъявить удостоверение по требованию гражданина?', NULL, 0, 1, 1),
(4, 'q-004', 'Что должен сделать охранник, если нашёл на объекте подозрительный предмет?', NULL, 0, 1, 2),
(5, 'q-005', 'Что обозначает табличка, показанная на рисунке?', 'q_img', 0, 1, 1),
(6, 'q-006', 'Вправе ли охранник проводить досмотр вещей гражданина без его согласия?', NULL, 0, 1, 2),
(7, 'q-007', 'Куда охранник передаёт задержанного правонарушителя?', NULL, 0, 1, 1),
(8, 'q-008', 'Как часто охранник проходит периодическую проверку?', NULL, 0, 1, 2),
(9, 'q-009', 'Что охранник обязан иметь при себе на посту?', NULL, 0, 1, 1),
(10, 'q-010', 'Может ли охранник передать своё удостоверение другому лицу?', NULL, 0, 1, 2),
(11, 'q-011', 'Что должен сделать охранник при пожаре на объекте?', NULL, 0, 1, 1),
(12, 'q-012', 'Какие сведения охранник не вправе разглашать?', NULL, 0, 1, 2),
(13, 'q-013', 'В каком случае охранник может применить специальные средства?', NULL, 0, 2, 1),
(14, 'q-014', 'Что такое необходимая оборона?', NULL, 1, 2, 2),
(15, 'q-015', 'Какие специальные средства может использовать частный охранник?', NULL, 0, 2, 1),
(16, 'q-016', 'Куда запрещено наносить удары резиновой палкой?', NULL, 0, 2, 2),
(17, 'q-017', 'Обязан ли охранник предупредить о намерении применить силу?', NULL, 0, 2, 1),
(18, 'q-018', 'Когда охранник сообщает в органы внутренних дел о применении оружия?', NULL, 0, 2, 2),
(19, 'q-019', 'Можно ли применять специальные средства к женщине с видимыми признаками беременности?', NULL, 0, 2, 1),
(20, 'q-020', 'Что делает охранник после применения специальных средств, если есть пострадавшие?', NULL, 0, 2, 2),
(21, 'q-021', 'Где охранник хранит служебное оружие после смены?', NULL, 0, 2, 1),
(22, 'q-022', 'Можно ли охраннику передавать служебное оружие другим лицам?', NULL, 0, 2, 2),
(23, 'q-023', 'Что проверяет охранник перед заступлением на пост с оружием?', NULL, 0, 2, 1),
(24, 'q-024', 'Какой выстрел является предупредительным?', NULL, 0, 2, 2),
(25, 'q-025', 'Что должен сделать охранник при заступлении на пост?', NULL, 0, 3, 1),
(26, 'q-026', 'Как охранник обращается к посетителям?', NULL, 0, 3, 1),
(27, 'q-027', 'Что охранник записывает в журнал приёма и сдачи дежурства?', NULL, 0, 3, 1),
(28, 'q-028', 'Можно ли охраннику покидать пост без замены?', NULL, 0, 3, 1),
(29, 'q-029', 'Где по старой инструкции охранник хранил журнал обходов?', NULL, 0, 4, 1),
(30, 'q-030', 'Кто по старой инструкции утверждал график обходов?', NULL, 0, 4, 1),
(31, 'q-031', 'Как часто по старой инструкции охранник делал обход?', NULL, 0, 4, 1),
(32, 'q-032', 'Что по старой инструкции охранник делал при потере ключа от поста?', NULL, 0, 4, 1);
INSERT INTO ANSWERS (_ID, fk_QUESTIONS_ID, NUM, NAME, IS_TRUE) VALUES
(1, 1, 1, 'Удостоверение частного охранника', 1),
(2, 1, 2, 'Паспорт гражданина', 0),
(3, 1, 3, 'Трудовая книжка', 0),
(4, 1, 4, 'Военный билет', 0),
(5, 2, 1, 'С 16 лет', 0),
(6, 2, 2, 'С 18 лет', 1),
(7, 2, 3, 'С 21 года', 0),
(8, 3, 1, 'Нет, не обязан', 0),
(9, 3, 2, 'Только по требованию руководителя', 0),
(10, 3, 3, 'Да, обязан', 1),
(11, 4, 1, 'Вскрыть предмет и осмотреть его', 0),
(12, 4, 2, 'Не трогать предмет и сообщить в полицию', 1),
(13, 4, 3, 'Вынести предмет за территорию', 0),
(14, 4, 4, 'Продолжить обход', 0),
(15, 5, 1, 'Пост охраны', 1),
(16, 5, 2, 'Место для курения', 0),
(17, 5, 3, 'Запасной выход', 0),
(18, 6, 1, 'Да, всегда', 0),
(19, 6, 2, 'Да, но только ночью', 0),
(20, 6, 3, 'Нет, не вправе', 1),
(21, 7, 1, 'В органы внутренних дел', 1),
(22, 7, 2, 'В прокуратуру', 0),
(23, 7, 3, 'Руководителю объекта', 0),
(24, 7, 4, 'Никуда, отпускает его', 0),
(25, 8, 1, 'Один раз в пять лет', 0),
(26, 8, 2, 'Не реже одного раза в год', 1),
(27, 8, 3, 'Только при приёме на работу', 0),
(28, 9, 1, 'Только паспорт', 0),
(29, 9, 2, 'Ничего', 0),
(30, 9, 3, 'Удостоверение и личную карточку охранника', 1),
(31, 10, 1, 'Нет, не может', 1),
(32, 10, 2, 'Да, напарнику по смене', 0),
(33, 10, 3, 'Да, на время отпуска', 0),
(34, 11, 1, 'Покинуть объект', 0),
(35, 11, 2, 'Вызвать пожарную охрану и начать эвакуацию людей', 1),
(36, 11, 3, 'Ждать указаний руководителя', 0),
(37, 11, 4, 'Закрыть все выходы', 0),
(38, 12, 1, 'Своё имя', 0),
(39, 12, 2, 'Название своей должности', 0),
(40, 12, 3, 'Сведения об охраняемом объекте и клиенте', 1),
(41, 13, 1, 'Для отражения нападения на себя или охраняемое имущество', 1),
(42, 13, 2, 'Для наказания нарушителя', 0),
(43, 13, 3, 'По просьбе посетителя', 0),
(44, 13, 4, 'Для проверки документов', 0),
(45, 14, 1, 'Месть нарушителю', 0),
(46, 14, 2, 'Защита от общественно опасного посягательства', 1),
(47, 14, 3, 'Задержание по подозрению', 0),
(48, 15, 1, 'Светошумовые гранаты', 0),
(49, 15, 2, 'Слезоточивый газ любого вида', 0),
(50, 15, 3, 'Палку резиновую и наручники', 1),
(51, 16, 1, 'По голове, шее и животу', 1),
(52, 16, 2, 'По ногам', 0),
(53, 16, 3, 'По рукам', 0),
(54, 17, 1, 'Нет, никогда', 0),
(55, 17, 2, 'Да, если позволяет обстановка', 1),
(56, 17, 3, 'Только письменно', 0),
(57, 18, 1, 'В течение недели', 0),
(58, 18, 2, 'В течение месяца', 0),
(59, 18, 3, 'Незамедлительно, но не позднее 24 часов', 1),
(60, 18, 4, 'Не сообщает', 0),
(61, 19, 1, 'Нет, кроме случаев вооружённого или группового нападения', 1),
(62, 19, 2, 'Да, в любом случае', 0),
(63, 19, 3, 'Только ночью', 0),
(64, 20, 1, 'Уходит с поста', 0),
(65, 20, 2, 'Оказывает первую помощь', 1),
(66, 20, 3, 'Ничего не делает', 0),
(67, 21, 1, 'Дома', 0),
(68, 21, 2, 'В автомобиле', 0),
(69, 21, 3, 'В оружейной комнате', 1),
(70, 22, 1, 'Нет, нельзя', 1),
(71, 22, 2, 'Да, напарнику', 0),
(72, 22, 3, 'Да, руководителю объекта', 0),
(73, 23, 1, 'Только кобуру', 0),
(74, 23, 2, 'Исправность оружия и число патронов', 1),
(75, 23, 3, 'Ничего не проверяет', 0),
(76, 23, 4, 'Цвет формы', 0),
(77, 24, 1, 'Выстрел по колёсам', 0),
(78, 24, 2, 'Выстрел в ноги', 0),
(79, 24, 3, 'Выстрел вверх', 1),
(80, 25, 1, 'Принять пост по описи и проверить связь', 1),
(81, 25, 2, 'Сразу уйти на обход', 0),
(82, 25, 3, 'Позвонить домой', 0),
(83, 26, 1, 'На «ты»', 0),
(84, 26, 2, 'Вежливо, на «Вы»', 1),
(85, 26, 3, 'Никак не обращается', 0),
(86, 27, 1, 'Личные заметки', 0),
(87, 27, 2, 'Ничего', 0),
(88, 27, 3, 'Замечания и происшествия за смену', 1),
(89, 28, 1, 'Нет, нельзя', 1),
(90, 28, 2, 'Да, на обед', 0),
(91, 28, 3, 'Да, если нет посетителей', 0),
(92, 29, 1, 'Дома', 0),
(93, 29, 2, 'На посту охраны', 1),
(94, 29, 3, 'В автомобиле', 0),
(95, 30, 1, 'Посетитель', 0),
(96, 30, 2, 'Сам охранник', 0),
(97, 30, 3, 'Руководитель охранной организации', 1),
(98, 31, 1, 'Каждые два часа', 1),
(99, 31, 2, 'Один раз в сутки', 0),
(100, 31, 3, 'Никогда', 0),
(101, 32, 1, 'Ничего не делал', 0),
(102, 32, 2, 'Сообщал руководителю', 1),
(103, 32, 3, 'Сам менял замок', 0);
INSERT INTO CATEGORIES_QUESTION (_ID, fk_CATEGORIES_ID, fk_QUESTIONS_ID, NUM, fk_THEMES_ID, fk_LOGIC_THEMES_ID) VALUES
(1, 1, 1, 1, 1, 1),
(2, 1, 2, 2, 1, 2),
(3, 1, 3, 3, 1, 1),
(4, 1, 4, 4, 1, 2),
(5, 1, 5, 5, 1, 1),
(6, 1, 6, 6, 1, 2),
(7, 1, 7, 7, 1, 1),
(8, 1, 8, 8, 1, 2),
(9, 1, 9, 9, 1, 1),
(10, 1, 10, 10, 1, 2),
(11, 1, 11, 11, 1, 1),
(12, 1, 12, 12, 1, 2),
(13, 1, 13, 13, 2, 1),
(14, 1, 14, 14, 2, 2),
(15, 1, 15, 15, 2, 1),
(16, 1, 16, 16, 2, 2),
(17, 1, 17, 17, 2, 1),
(18, 1, 18, 18, 2, 2),
(19, 1, 19, 19, 2, 1),
(20, 1, 20, 20, 2, 2),
(21, 1, 21, 21, 2, 1),
(22, 1, 22, 22, 2, 2),
(23, 1, 23, 23, 2, 1),
(24, 1, 24, 24, 2, 2),
(25, 2, 25, 1, 3, 1),
(26, 2, 1, 2, 3, 1),
(27, 2, 26, 3, 3, 1),
(28, 2, 27, 4, 3, 1),
(29, 2, 13, 5, 3, 1),
(30, 2, 28, 6, 3, 1),
(31, 3, 29, 1, 4, 1),
(32, 3, 30, 2, 4, 1),
(33, 3, 31, 3, 4, 1),
(34, 3, 32, 4, 4, 1);
-- Exam: cat-1 draws 5 + 5 questions (2 errors allowed), cat-2 draws 3 (1 error allowed), cat-3 has none.
INSERT INTO LOGICS (_ID, fk_CATEGORIES_ID, NAME, ERRORS) VALUES
(1, 1, 'EXAM', 2),
(2, 2, 'EXAM', 1);
INSERT INTO LOGIC_LINKS (_ID, fk_LOGICS_ID, fk_THEMES_ID, QUESTION_COUNT) VALUES
(1, 1, 1, 5),
(2, 1, 2, 5),
(3, 2, 1, 3);
-- Educate stages. Per theme the stages together take at most the theme's questions.
INSERT INTO EDUCATE (_ID, fk_CATEGORIES_ID, fk_THEMES_ID, STAGE, QUESTION_COUNT) VALUES
(1, 1, 1, 1, 6), (2, 1, 2, 1, 6),
(3, 1, 1, 2, 6), (4, 1, 2, 2, 6),
(5, 2, 3, 1, 3),
(6, 2, 3, 2, 3),
(7, 3, 4, 1, 4);
PRAGMA user_version = 5;
