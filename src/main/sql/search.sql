-- The search file (search.db) that SearchDb reads: one FTS4 table of places.
--   name      what the place is called; an address starts with its house number ("120 Oak Street")
--   kind      "poi", "address", "street" or another kind of place
--   category  the place type, lower case ("fuel", "cafe"); a poi's category is matched by Categories
--   detail    the rest of its line: street, town
--   lat, lon  degrees
--   rank      relevance score, lower is better
--   search    the folded words of the name and its detail: lower case, without accents or
--             apostrophes ("cafe du nord main street vancouver")
CREATE VIRTUAL TABLE places USING fts4(name, kind, category, detail, lat, lon, rank, search);
